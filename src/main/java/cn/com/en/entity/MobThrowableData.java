package cn.com.en.entity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Error JSON of the SMS service, e.g. {"status":468,"detail":"..."}; only the status is read.
 */
public class MobThrowableData {

    public int status;

    public int getStatus() {
        return status;
    }

    /** The error JSON in a failure's message, or null when the message is empty or not JSON. */
    public static MobThrowableData parse(String msg) {
        try {
            return new Gson().fromJson(msg, MobThrowableData.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
