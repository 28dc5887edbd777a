/*
 * Static format checks on entered text. The first three return false for null or empty input
 * before any regex runs, while isMoney matches directly.
 */
package cn.com.en.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularVerify {
    public static boolean isPhoneNum(String phoneNum) {
        // Seven or more digits with no upper limit: "123456" fails and "1234567" passes.
        String regex = "^\\d{7,}$";
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }
        else {
            return phoneNum.matches(regex);
        }
    }

    public static boolean isPassword(String password) {

        // Between 6 and 20 characters, none of them whitespace: "abc 123" fails and "abc123"
        // passes.
        String regex="^[^\\s]{6,20}$";

        if(TextUtils.isEmpty(password)) {
            return false;
        }
        else {
            return password.matches(regex);
        }
    }

    public static boolean isVerifyNum(String verifyNum) {
        // Exactly six digits: "12345" and "1234567" both fail.
        String regex = "^\\d{6}$";
        if (TextUtils.isEmpty(verifyNum)) {
            return false;
        } else {
            return verifyNum.matches(regex);
        }
    }

    public static boolean isMoney(String str) {
        // Either 0 or a whole number without leading zeros, optionally followed by exactly two
        // decimals: "12.50" passes, while "12.5", "012" and ".50" fail.
        Pattern pattern =Pattern.compile("^(([1-9]\\d*)|0)(\\.\\d{2})?$");
        Matcher match=pattern.matcher(str);
        return match.matches();
    }
}
