/*
 * Base address constants; callers append a path to them, as the comment screen appends its topic
 * endpoint to API_URL, so a value ending in a slash joins without adding one.
 */
package cn.com.en.config;

public class GlobalConfig {
    public final static String MY_URL_1 = "learnapp.example/";
    public final static String MY_URL_2 = "kidlessons.example/";
    public final static String API_URL = "https://app.learnapp.example/";
    public final static String SMALL_API_URL = "https://sback.kidlessons.example/";
    public final static String MANAGE_URL = "https://appmanage.learnapp.example:666/";
    public final static String WX_URL = "http://eewx.kidlessons.example/";
    public final static String QN_URL = "https://resource.kidlessons.example/";
    public final static String QN2_URL = "https://resource2.kidlessons.example/";
    public final static String QN3_URL = "https://resource3.kidlessons.example/";
}
