// Stand-in for the sign-in service's Facebook platform, written for this project. The account
// comes from system property signin.account = "id|name|iconUrl" (see Platform).
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {
    public Facebook() {
        super("Facebook", null);
    }
}
