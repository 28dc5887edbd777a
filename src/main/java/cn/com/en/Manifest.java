/*
 * Holds one permission name as a constant inside a nested permission class.
 */
package cn.com.en;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "cn.com.en.permission.JPUSH_MESSAGE";
    }
}
