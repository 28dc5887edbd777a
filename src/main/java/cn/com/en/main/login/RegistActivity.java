/*
 * Runs the phone-number sign-up screen: a looping background video, a country-code picker, an SMS
 * code request and the final registration. A get-code tap captures the phone and dialing code and
 * asks RegistPresenter for a code, and a successful request starts a 120-second countdown on the
 * button. A register tap sends the typed code for checking. The SMS SDK reports the result to
 * eventHandler, which forwards it as a message to mHandler, and a verified code there triggers
 * RegistPresenter.register. On registration success the device details are posted and the app
 * moves to WebActivity, clearing the task.
 */
package cn.com.en.main.login;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.entity.MobThrowableData;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.utils.SystemUtil;
import cn.com.en.widget.FullVideoView;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.orhanobut.logger.Logger;

import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class RegistActivity extends BaseActivity implements AccountContract.RegistView {

    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.full_videoview)
    FullVideoView mFullVideoview;
    @BindView(R.id.et_code)
    EditText mEtCode;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.btn_get_code)
    Button mBtnGetCode;
    @BindView(R.id.btn_regist)
    Button mBtnRegist;
    @BindView(R.id.btn_back)
    Button mBtnBack;

    Boolean boolShowInDialog = false;
    Boolean isGotCode = false;

    /**
     * Created in initPresenter. Both the click handler and mHandler call into it, so it must exist
     * before any click or SMS callback.
     */
    RegistPresenter mRegistPresenter;
    /**
     * phone and countryNum are filled only by the get-code tap. The code check and the later
     * registration both reuse these captured values rather than re-reading the phone field.
     */
    String phone;
    String countryNum;
    /**
     * password and code are read on each register tap. password waits here until the SMS SDK
     * confirms the code and mHandler passes it to register.
     */
    String password;
    String code;

    /**
     * Maps the spinner's item text to a dialing code. The lookups in mHandler and onViewClicked
     * find a value only when the item strings match these keys.
     */
    public HashMap<String, String> countryMap;

    @BindView(R.id.text_phone_head)
    TextView text_phone_head;
    @BindView(R.id.countryNum)
    Spinner countrySpinner;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_regist);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Runs before initPresenter is needed by any click. The video starts first, then the SMS
        // listener is registered, then the picker is set up.
        initBgVideo();
        initSMSSDK();
        initCountry();
    }

    private void initCountry() {
        // The listener is attached before countryMap is filled. That works because it only posts a
        // message, and mHandler reads the map on a later loop turn, after initCountry has
        // returned. Android also reports the first selection after layout, which sets the initial
        // prefix text.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Message msg = new Message();
                msg.what = CODE_COUNTRY_CHANGE;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Keys mix two- and three-letter forms, and values are dialing codes without the plus
        // sign.
        countryMap = new HashMap<>();

        countryMap.put("CN", "86");
        countryMap.put("CA", "1");
        countryMap.put("US", "1");
        countryMap.put("GB", "44");
        countryMap.put("NZ", "64");
        countryMap.put("AU", "61");
        countryMap.put("FR", "33");
        countryMap.put("TH", "66");
        countryMap.put("PHL", "63");
        countryMap.put("RU", "7");
        countryMap.put("BRA", "55");
        countryMap.put("KOR", "82");
        countryMap.put("ABW", "297");
        countryMap.put("AFG", "93");
        countryMap.put("AGO", "244");
        countryMap.put("AIA", "1264");
        countryMap.put("ALB", "355");
        countryMap.put("AND", "376");
        countryMap.put("ARE", "971");
        countryMap.put("ARG", "54");
        countryMap.put("ARM", "374");
        countryMap.put("AUT", "43");
        countryMap.put("AZE", "994");
        countryMap.put("BDI", "257");
        countryMap.put("BEL", "32");
        countryMap.put("BEN", "229");
        countryMap.put("BFA", "226");
        countryMap.put("BGD", "880");
        countryMap.put("BGR", "359");
        countryMap.put("BHR", "973");
        countryMap.put("BLR", "375");
        countryMap.put("BLZ", "501");
        countryMap.put("BOL", "591");
        countryMap.put("BRU", "673");
        countryMap.put("BTN", "975");
        countryMap.put("BWA", "267");
        countryMap.put("CAF", "236");
        countryMap.put("CHE", "41");
        countryMap.put("CHL", "56");
        countryMap.put("CIV", "225");
        countryMap.put("CMR", "237");
        countryMap.put("COD", "243");
        countryMap.put("COG", "242");
        countryMap.put("COL", "57");
        countryMap.put("CPV", "238");
        countryMap.put("CRI", "506");
        countryMap.put("CUB", "53");
        countryMap.put("CYP", "357");
        countryMap.put("CZE", "420");
        countryMap.put("DEU", "49");
        countryMap.put("DJI", "253");
        countryMap.put("DNK", "45");
        countryMap.put("DMA", "1767");
        countryMap.put("DOM", "1809");
        countryMap.put("DZA", "213");
        countryMap.put("ECU", "593");
        countryMap.put("EGY", "20");
        countryMap.put("ESP", "34");
        countryMap.put("EST", "372");
        countryMap.put("ETH", "251");
        countryMap.put("FIN", "358");
        countryMap.put("FJI", "679");
        countryMap.put("GAB", "241");
        countryMap.put("GEO", "995");
        countryMap.put("GHA", "233");
        countryMap.put("GIN", "224");
        countryMap.put("GMB", "220");
        countryMap.put("GNB", "245");
        countryMap.put("GNQ", "240");
        countryMap.put("GRC", "30");
        countryMap.put("GRD", "1473");
        countryMap.put("GRL", "299");
        countryMap.put("GTM", "502");
        countryMap.put("GUM", "1671");
        countryMap.put("GUY", "592");
        countryMap.put("HK", "852");
        countryMap.put("HND", "504");
        countryMap.put("HRV", "385");
        countryMap.put("HT", "509");
        countryMap.put("HUN", "36");
        countryMap.put("IDN", "62");
        countryMap.put("IND", "91");
        countryMap.put("IRL", "353");
        countryMap.put("IRN", "98");
        countryMap.put("IRQ", "964");
        countryMap.put("ISL", "354");
        countryMap.put("ISR", "972");
        countryMap.put("ITA", "39");
        countryMap.put("JAM", "1876");
        countryMap.put("JOR", "962");
        countryMap.put("JPN", "81");
        countryMap.put("KEN", "254");
        countryMap.put("KGZ", "996");
        countryMap.put("KHM", "855");
        countryMap.put("KWT", "965");
        countryMap.put("LAO", "856");
        countryMap.put("LBN", "961");
        countryMap.put("LBR", "231");
        countryMap.put("LBY", "218");
        countryMap.put("LCA", "1758");
        countryMap.put("LIE", "423");
        countryMap.put("LKA", "94");
        countryMap.put("LSO", "266");
        countryMap.put("LTU", "370");
        countryMap.put("LUX", "352");
        countryMap.put("LVA", "371");
        countryMap.put("MAC", "853");
        countryMap.put("MAR", "212");
        countryMap.put("MCO", "377");
        countryMap.put("MDA", "373");
        countryMap.put("MDG", "261");
        countryMap.put("MDV", "960");
        countryMap.put("MEX", "52");
        countryMap.put("MKD", "389");
        countryMap.put("MLI", "223");
        countryMap.put("MLT", "356");
        countryMap.put("MMR", "95");
        countryMap.put("MNE", "382");
        countryMap.put("MNG", "976");
        countryMap.put("MOZ", "258");
        countryMap.put("MRT", "222");
        countryMap.put("MS", "1664");
        countryMap.put("MTQ", "596");
        countryMap.put("MUS", "230");
        countryMap.put("MWI", "265");
        countryMap.put("MYS", "60");
        countryMap.put("NAM", "264");
        countryMap.put("NER", "227");
        countryMap.put("NGA", "234");
        countryMap.put("NIC", "505");
        countryMap.put("NLD", "31");
        countryMap.put("NOR", "47");
        countryMap.put("OMN", "968");
        countryMap.put("PAK", "92");
        countryMap.put("PAN", "507");
        countryMap.put("PER", "51");
        countryMap.put("TLS", "670");
        countryMap.put("PLE", "970");
        countryMap.put("PNG", "675");
        countryMap.put("POL", "48");
        countryMap.put("PRT", "351");
        countryMap.put("PRY", "595");
        countryMap.put("QAT", "974");
        countryMap.put("ROU", "40");
        countryMap.put("RSA", "27");
        countryMap.put("RWA", "250");
        countryMap.put("SAU", "966");
        countryMap.put("SB", "677");
        countryMap.put("SDN", "249");
        countryMap.put("SEN", "221");
        countryMap.put("SGP", "65");
        countryMap.put("SLE", "232");
        countryMap.put("SLV", "503");
        countryMap.put("SOM", "252");
        countryMap.put("SRB", "381");
        countryMap.put("SSD", "211");
        countryMap.put("STP", "239");
        countryMap.put("SUR", "597");
        countryMap.put("SVK", "421");
        countryMap.put("SVN", "386");
        countryMap.put("SWE", "46");
        countryMap.put("SWZ", "268");
        countryMap.put("SYC", "248");
        countryMap.put("SYR", "963");
        countryMap.put("TCD", "235");
        countryMap.put("TGO", "228");
        countryMap.put("TJK", "992");
        countryMap.put("TKM", "993");
        countryMap.put("TUN", "216");
        countryMap.put("TUR", "90");
        countryMap.put("TWN", "886");
        countryMap.put("TZA", "255");
        countryMap.put("UGA", "256");
        countryMap.put("UKR", "380");
        countryMap.put("URY", "598");
        countryMap.put("UZB", "998");
        countryMap.put("VCT", "1784");
        countryMap.put("VEN", "58");
        countryMap.put("VNM", "84");
        countryMap.put("VUT", "678");
        countryMap.put("WSM", "685");
        countryMap.put("YEM", "967");
        countryMap.put("ZMB", "260");
        countryMap.put("ZWE", "263");
    }

    private void initSMSSDK() {
        //回调完成
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Every outcome starts as what = 0, which mHandler shows as a plain toast of obj
                // and logs.
                Message message = new Message();
                message.what = 0;
                if (data instanceof Throwable) {
                    Throwable throwable = (Throwable) data;
                    // The throwable's message carries the SDK error, which MobThrowableData.parse
                    // turns into a status that can be compared.
                    String msg = throwable.getMessage();
                    message.obj = msg;
                    MobThrowableData mobThrowableData = MobThrowableData.parse(msg);

                    // Only status CODE_ERROR becomes a wrong-code message. Any other status is
                    // still sent, with what = 0.
                    if (mobThrowableData != null && mobThrowableData.getStatus() == CODE_ERROR) {
                        message.what = CODE_ERROR;
                        message.obj = getString(R.string.vcode_wrong);
                    }
                    mHandler.sendMessage(message);
                } else {
                    // Only completed results are forwarded. A verified code becomes CODE_SUCCESS,
                    // which starts registration. A sent code or a country list only shows a toast
                    // through what = 0.
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                            message.what = CODE_SUCCESS;
                            message.obj = "验证码成功";
                            mHandler.sendMessage(message);
                        } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            message.obj = getString(R.string.vcode_has_send);
                            mHandler.sendMessage(message);
                        } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {//返回支持发送验证码的国家列表
                            message.obj = "返回支持发送验证码的国家列表";
                            mHandler.sendMessage(message);
                        }
                    } else {
                        ((Throwable) data).printStackTrace();
                    }
                }
            }
        };
        //注册监听器
        SMSSDK.registerEventHandler(eventHandler);
    }

    /**
     * Held so that onDestroy can unregister the same instance that initSMSSDK registered.
     */
    EventHandler eventHandler;
    /**
     * Held so that onDestroy can cancel a running countdown. showTimeCount replaces it after each
     * successful code request.
     */
    TimeCount mTimeCount;

    private void initBgVideo() {
        //加载指定的视频文件
        mFullVideoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video));
        // 开始播放视频
        mFullVideoview.start();
        // 循环播放
        mFullVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //重新播放
                mFullVideoview.start();
            }
        });
    }

    @Override
    public void initPresenter() {
        mRegistPresenter = new RegistPresenter(this);
    }

    /**
     * These are the message codes for mHandler, with 0 (unnamed) meaning a plain toast. CODE_ERROR
     * also serves as the SMS status number matched in afterEvent.
     */
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_COUNTRY_CHANGE = 5;
    public static final int CODE_ERROR = 468;
    /**
     * The handler is built on the activity's thread. The SMS callbacks, whatever thread they run
     * on, therefore reach the views only through this handler.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                }
                case CODE_SUCCESS: {
                    // Uses countryNum and phone from the get-code tap and password from the
                    // register tap. RegistPresenter.register validates phone and password again.
                    mRegistPresenter.register(countryNum, phone, password);
                    break;
                }
                case CODE_COUNTRY_CHANGE: {

                    // The spinner text is the map key. For example, selecting "GB" looks up "44"
                    // and shows "+44".
                    String num = countrySpinner.getSelectedItem().toString();
                    text_phone_head.setText("+" + countryMap.get(num));
                    break;
                }
                case CODE_ERROR: {
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onRestart() {
        // onStop called stopPlayback, so the video URI is set and playback is started again when
        // the user returns.
        initBgVideo();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        //停止播放
        mFullVideoview.stopPlayback();
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from touching the button after the activity is gone.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        // Pairs with the registration in initSMSSDK, so callbacks stop reaching this activity's
        // handler.
        SMSSDK.unregisterEventHandler(eventHandler);

    }

    @Override
    public void RegistSuccess() {
        //记录下设备信息
        try {
            // Any exception, including a failed package lookup, is swallowed. The device-details
            // upload therefore never blocks the move to WebActivity below.
            RequestBody formBody = new FormBody.Builder()
                    .add("unionId", LocalData.getUserUnionId())
                    .add("phoneName", "Android")
                    .add("phoneVersion", SystemUtil.getSystemVersion())
                    .add("phoneTag", SystemUtil.getSystemModel())
                    .add("internationalName", SystemUtil.getDeviceBrand())
                    .add("appVersion", getContext().getPackageManager().getPackageInfo("cn.com.en", 0).versionName)
                    .build();
            String url = "https://api.example/test/upDevicesInfo";
            HttpUtil.post(url, formBody);
        } catch (Exception e) {
        }

        // NEW_TASK together with CLEAR_TASK removes the earlier screens from the back stack, and
        // finish ends this one.
        Intent intent = new Intent(RegistActivity.this, WebActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isOpen", 1);
        startActivity(intent);
        finish();
    }

    @Override
    public void showTimeCount() {
        // The timer runs for 120000 ms with a tick every 1000 ms. onTick shows whole seconds left,
        // so 119500 ms displays as "119S", until onFinish.
        mTimeCount = new TimeCount(120000, 1000);//构造CountDownTimer对象
        mTimeCount.start();
    }

    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button is disabled again on every tick, so it stays unclickable for the whole
            // countdown.
            mBtnGetCode.setClickable(false);//设置不能点击
            mBtnGetCode.setText(millisUntilFinished / 1000 + "S");//设置倒计时时间
        }

        @Override
        public void onFinish() {
            // Re-enables the button so that a new code can be requested.
            mBtnGetCode.setText("重新获取");
            mBtnGetCode.setClickable(true);//重新获得点击
        }
    }

    @OnClick({R.id.btn_get_code, R.id.btn_back, R.id.btn_regist})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                // The dialing code comes from the selected spinner item, with "86" used when
                // nothing is selected.
                isGotCode = true;
                phone = mEtPhone.getText().toString();
                if (countrySpinner.getSelectedItem() != null) {
                    String num = countrySpinner.getSelectedItem().toString();
                    countryNum = countryMap.get(num);
                } else {
                    countryNum = "86";
                }
                // The presenter checks phone before any request. The countdown starts only when
                // that request emits a value.
                mRegistPresenter.getVerificationCode(countryNum, phone);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_regist:
                code = mEtCode.getText().toString();
                password = mEtPassword.getText().toString();
                // Passes the countryNum and phone captured at the last get-code tap. Success comes
                // back as an SMS event to mHandler, not from this call.
                mRegistPresenter.submitVerificationCode(countryNum, phone, code);
                break;
        }
    }


}
