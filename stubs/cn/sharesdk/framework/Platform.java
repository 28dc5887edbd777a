// Stand-in for the sign-in service's platform (Wechat, Facebook), written for this project.
// No OAuth and no network: the signed-in account is read from the Java system property
//     signin.account = "id|name|iconUrl"     e.g. -Dsignin.account="u123|Alice|http://x/a.png"
// (name and iconUrl may be left out; they are then ""). showUser reports that account to the
// listener's onComplete; with the property unset or empty it reports onError with a Throwable
// saying no account is signed in. Both are delivered synchronously on the calling thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    private static final int ACTION_USER_INFO = 1;

    private final String name;
    private final String idKey;
    private PlatformActionListener listener;
    private PlatformDb db;

    /** idKey: extra key under which get(String) also returns the user id (null for none). */
    protected Platform(String name, String idKey) {
        this.name = name;
        this.idKey = idKey;
        db = new PlatformDb(name, "", "", "", null);
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Forgets the account shown last. */
    public void removeAccount(boolean removeCookie) {
        db = new PlatformDb(name, "", "", "", null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** There is no client app to hand over to, so this has no effect. */
    public void SSOSetting(boolean disable) {
    }

    /** Reports the account from signin.account; account (the user to show) is not used. */
    public void showUser(String account) {
        String value = System.getProperty("signin.account");
        if (value == null || value.isEmpty()) {
            if (listener != null) {
                listener.onError(this, ACTION_USER_INFO,
                        new Throwable("No account is signed in (signin.account is not set)"));
            }
            return;
        }
        String[] parts = value.split("\\|", 3);
        db = new PlatformDb(name, parts[0], parts.length > 1 ? parts[1] : "",
                parts.length > 2 ? parts[2] : "", idKey);
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFO, new HashMap<String, Object>());
        }
    }
}
