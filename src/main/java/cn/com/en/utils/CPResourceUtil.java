/*
 * Holds one process-wide Application for code without a Context: the first non-null setApplication
 * call wins, and getApplication otherwise finds it by reflection on first use.
 */
package cn.com.en.utils;

import android.app.Application;

public class CPResourceUtil {

    public static Application mApplication;
    public static void setApplication(Application application) {
        if (mApplication == null) {
            mApplication = application;
        }
    }

    public static Application getApplication() {
        if (mApplication == null) {
            try {
                // Calls ActivityThread.currentApplication reflectively. If that fails, the trace
                // is printed and null is returned, and the lookup is retried on the next call.
                mApplication = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mApplication;
    }
}
