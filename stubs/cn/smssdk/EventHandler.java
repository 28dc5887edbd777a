// Stand-in for the SMS verification service's event callback, written for this project.
// See SMSSDK for the events and results it receives.
package cn.smssdk;

public abstract class EventHandler {
    /**
     * Called on the thread that made the SMSSDK call. data is a Throwable on error (its message
     * is the error JSON), otherwise a map with "country" and "phone".
     */
    public abstract void afterEvent(int event, int result, Object data);
}
