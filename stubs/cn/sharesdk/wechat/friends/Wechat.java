// Stand-in for the sign-in service's Wechat platform, written for this project. The account
// comes from system property signin.account = "id|name|iconUrl" (see Platform); the id is also
// the "unionid".
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public Wechat() {
        super("Wechat", "unionid");
    }
}
