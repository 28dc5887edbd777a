/*
 * Returns the device's OS release, model and brand read straight from android.os.Build fields.
 */
package cn.com.en.utils;

import android.os.Build;

public class SystemUtil {

    // e.g. "9"
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
