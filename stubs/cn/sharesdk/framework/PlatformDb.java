// Stand-in for the sign-in service's record of the signed-in account, written for this project
// (see Platform for where the account comes from).
package cn.sharesdk.framework;

public class PlatformDb {
    private final String platformName;
    private final String userId;
    private final String userName;
    private final String userIcon;
    private final String idKey;

    PlatformDb(String platformName, String userId, String userName, String userIcon, String idKey) {
        this.platformName = platformName;
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.idKey = idKey;
    }

    /** "Wechat" or "Facebook" (the misspelt name is the one the app calls). */
    public String getPlatformNname() {
        return platformName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /** The only extra value kept is the user id under the platform's key (Wechat: "unionid"). */
    public String get(String key) {
        return key != null && key.equals(idKey) ? userId : null;
    }
}
