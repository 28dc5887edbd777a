/*
 * Drives the login screen: a looping background video, a phone-and-password form handed to
 * LoginPresenter, and WeChat or Facebook sign-in through ShareSDK, whose profile is posted to the
 * server with this activity as the OkHttp callback. The social and HTTP callbacks do not touch the
 * UI directly. Instead they post code 0, 1 or 2 to mHandler, which hides the progress and then
 * shows a toast or calls loginSuccess. Both the presenter route and the social route end in
 * loginSuccess, which reports device details and replaces the task with WebActivity.
 */
package cn.com.en.main.login;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.utils.StringUtil;
import cn.com.en.utils.SystemUtil;
import cn.com.en.widget.FullVideoView;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.wechat.friends.Wechat;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements AccountContract.LoginView,
        PlatformActionListener, okhttp3.Callback {

    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.btn_regist)
    Button mBtnRegist;
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.full_videoview)
    FullVideoView mFullVideoview;
    @BindView(R.id.forget_pwd)
    TextView forget_pwd_btn;
    @BindView(R.id.wechat_login)
    Button mWechatLogin;
    LoginPresenter mLoginPresenter;
    /**
     * Created in initView, so it is ready before any click can start a social login whose
     * callbacks post to it.
     */
    Handler mHandler;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        initBgVideo();
        // setFlags replaces every paint flag with the underline flag alone, which is why
        // anti-aliasing has to be switched back on in the next line.
        forget_pwd_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forget_pwd_btn.getPaint().setAntiAlias(true);// 抗锯齿

        // A Handler built without a Looper binds to the thread running initView. Code 0 means the
        // server accepted the login, 1 carries an error text in obj, and 2 means the user
        // cancelled authorization. Each case first hides the progress shown before authorize.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        hideProgress();
                        showToast("login success");
                        loginSuccess();
                        break;
                    case 1:
                        hideProgress();
                        showToast(String.valueOf(msg.obj));
                        break;
                    case 2:
                        hideProgress();
                        break;
                }
            }
        };
    }

    private void initBgVideo() {
        //设置播放加载路径
        mFullVideoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loging_bg));
        //播放
        mFullVideoview.start();
        // The video is restarted from its completion listener, which is what keeps the background
        // looping.
        mFullVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mFullVideoview.start();
            }
        });
        // Asks for storage permission through BaseActivity with request code 4. This also runs
        // again on every onRestart.
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }

    @Override
    public void initPresenter() {
        mLoginPresenter = new LoginPresenter(this);
    }

    @Override
    protected void onRestart() {
        // onStop calls stopPlayback, which releases the player, so coming back to the activity has
        // to set the URI and start playback again.
        initBgVideo();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        mFullVideoview.stopPlayback();
        super.onStop();
    }

    @Override
    public void loginSuccess() {
        try {
            // Device details are posted without waiting for a reply. Any exception while building
            // the form, such as the package lookup failing, is swallowed so the navigation below
            // still happens.
            RequestBody formBody = new FormBody.Builder()
                    .add("unionId", LocalData.getUserUnionId())
                    .add("phoneName", "Android")
                    .add("phoneVersion", SystemUtil.getSystemVersion())
                    .add("phoneTag", SystemUtil.getSystemModel())
                    .add("internationalName", SystemUtil.getDeviceBrand())
                    .add("appVersion", getContext().getPackageManager().getPackageInfo("cn.com.en", 0).versionName)
                    .build();
            HttpUtil.post("https://api.company.example/test/upDevicesInfo", formBody);
        } catch (Exception e) {

        }
        // NEW_TASK together with CLEAR_TASK removes this activity and everything below it from the
        // back stack, so Back from WebActivity does not return to the login screen.
        Intent intent = new Intent(this, WebActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isOpen", 1);
        startActivity(intent);
        finish();
    }

    @Override
    public void toRegist() {
        Intent intent = new Intent(this, RegistActivity.class);
        startActivity(intent);
    }

    @OnClick({R.id.btn_regist, R.id.btn_login, R.id.forget_pwd, R.id.wechat_login,
            R.id.facebook_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_regist:
                toRegist();
                break;
            case R.id.btn_login:
                // The presenter does the validation and the network call, then calls back into
                // this view through loginSuccess, showToast and the progress methods.
                mLoginPresenter.login(mEtPhone.getText().toString(), mEtPassword.getText().toString());
                break;
            case R.id.forget_pwd:
                Intent intent = new Intent(this, ForgetPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.wechat_login:
                // Progress is shown here and hidden only when a ShareSDK or OkHttp callback posts
                // a message to mHandler.
                showProgress(false);
                authorize(new Wechat());
                break;
            case R.id.facebook_login:
                showProgress(false);
                authorize(new Facebook());
                break;
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // Cancelling authorization posts code 2, which only hides the progress.
        mHandler.sendEmptyMessage(2);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        PlatformDb platDB = platform.getDb();
        RequestBody formBody;
        // The platform name is lowercased so it matches the case labels. WeChat sends its unionid
        // from the platform database, while Facebook sends its user id prefixed with F, so user id
        // 123 becomes unionId F123. In both cases the sign field is the loginMD5 of that same
        // string.
        switch (platDB.getPlatformNname().toLowerCase()){
            case "wechat":
                String unionid = platform.getDb().get("unionid");
                formBody = new FormBody.Builder()
                        .add("unionId", unionid)
                        .add("userName", platform.getDb().getUserName())
                        .add("avatar", platform.getDb().getUserIcon())
                        .add("sign", StringUtil.loginMD5(unionid))
                        .build();
                // Passing this makes onFailure or onResponse below handle the server reply.
                HttpUtil.post("https://api.company.example/user/wechatLogin", formBody, this);
                break;
            case "facebook":
                Logger.e("==================",platDB.getUserIcon());
                formBody = new FormBody.Builder()
                        .add("unionId", "F"+platDB.getUserId())
                        .add("userName", platform.getDb().getUserName())
                        .add("avatar", platform.getDb().getUserIcon())
                        .add("sign", StringUtil.loginMD5("F"+platDB.getUserId()))
                        .build();
                HttpUtil.post("https://api.company.example/user/wechatLogin", formBody, this);
                break;
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // The error text travels in obj with code 1, so the toast is shown from the handler and
        // not from this callback.
        Message message = new Message();
        message.obj = throwable.getMessage();
        message.what = 1;
        mHandler.sendMessage(message);
    }

    private void authorize(Platform plat) {
        // removeAccount(true) drops any cached authorization so each tap authorizes again.
        // showUser(null) then asks for the signed-in user's profile, which arrives in onComplete,
        // onError or onCancel.
        plat.removeAccount(true);
        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.showUser(null);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Message message = new Message();
        message.obj = e.getMessage();
        message.what = 1;
        mHandler.sendMessage(message);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            Message message = new Message();
            // The body is read once as a string and parsed as JSON. A body that is not JSON throws
            // and is reported through the catch as code 1.
            JSONObject data = new JSONObject(response.body().string());
            // optInt returns 0 when ErrCode is absent, so a reply without that key is also taken
            // as success.
            if (data.optInt("ErrCode")==0) {
                LocalData.saveUserInfo(
                        data.optString("UnionId"),
                        data.optString("UserHeadImg"),
                        data.optString("UserName"),
                        data.optInt("IsTeacher"),
                        data.optInt("HasSchedule"),
                        this);

                // The reply is saved to LocalData and reloaded into its singleton before code 0
                // reaches loginSuccess, which posts LocalData.getUserUnionId().
                LocalData.getIns().initUserInfo();

                message.what = 0;
                mHandler.sendMessage(message);
            }else {
                message.obj = data.optString("Msg");
                message.what = 1;
                mHandler.sendMessage(message);
            }
        } catch (Exception e) {
            Message message = new Message();
            message.obj = e.getMessage();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }
}
