// Stand-in for the SMS verification service, written for this project. A small working
// replacement: getVerificationCode makes a random 6-digit code for the country and phone and
// "sends" it by printing one line on standard output,
//     SMS to +<country> <phone>: <code>
// submitVerificationCode checks a code against the last one made for that country and phone.
// A code stays valid until a new one is requested for the same number. A wrong code (or none
// requested) is reported as RESULT_ERROR with a Throwable whose message is the error JSON
// {"status":468,"detail":"..."}. Events go synchronously, on the calling thread, to every
// registered handler.
package cn.smssdk;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 1;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 3;
    public static final int RESULT_COMPLETE = 10;
    public static final int RESULT_ERROR = 11;

    // Handlers are registered on the main thread and called from the models' io threads.
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    // "country phone" -> last code sent to that number
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (codes) {
            codes.put(country + " " + phone, code);
        }
        System.out.println("SMS to +" + country + " " + phone + ": " + code);
        send(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, number(country, phone));
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent;
        synchronized (codes) {
            sent = codes.get(country + " " + phone);
        }
        if (sent != null && sent.equals(code)) {
            send(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, number(country, phone));
        } else {
            String detail = sent == null ? "No verification code was requested for this number"
                    : "Wrong verification code";
            send(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("{\"status\":468,\"detail\":\"" + detail + "\"}"));
        }
    }

    private static HashMap<String, Object> number(String country, String phone) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("country", country);
        data.put("phone", phone);
        return data;
    }

    private static void send(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }
}
