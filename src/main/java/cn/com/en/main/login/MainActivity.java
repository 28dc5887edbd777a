/*
 * Acts as a routing screen with no content of its own: each time it starts, it checks LocalData
 * for a logged-in user and finishes itself after launching either WebActivity or LoginActivity.
 */
package cn.com.en.main.login;

import android.content.Intent;
import android.os.Bundle;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.utils.SystemUtil;
import cn.jpush.android.api.JPushInterface;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class MainActivity extends BaseActivity {

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initView(Bundle savedInstanceState) {

    }

    @Override
    public void initPresenter() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // For a logged-in user the stored info is reloaded and the JPush alias is set with
        // sequence 0. The alias is the union id with every hyphen turned into an underscore, so
        // ab-cd becomes ab_cd.
        if (LocalData.isLogin()) {
            //初始化数据
            LocalData.getIns().initUserInfo();

            JPushInterface.setAlias(this, 0, LocalData.getUserUnionId().replaceAll("-","_"));

            // Posts the same device fields as LoginActivity.loginSuccess. Any failure while
            // building the form, such as the package lookup, is swallowed so the redirect still
            // runs.
            try {
                RequestBody formBody = new FormBody.Builder()
                        .add("unionId", LocalData.getUserUnionId())
                        .add("phoneName", "Android")
                        .add("phoneVersion", SystemUtil.getSystemVersion())
                        .add("phoneTag", SystemUtil.getSystemModel())
                        .add("internationalName", SystemUtil.getDeviceBrand())
                        .add("appVersion", getContext().getPackageManager().getPackageInfo("cn.com.en", 0).versionName)
                        .build();

                HttpUtil.post("https://api.company.example/test/upDevicesInfo", formBody);
            }catch (Exception e){

            }
            // Calling finish after startActivity removes this screen, so Back from WebActivity
            // does not land on it.
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("isOpen", 1);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
