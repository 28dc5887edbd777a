/*
 * Resets the password for a phone number in two stages on one screen. First the number is checked
 * against the server, an SMS code is requested and submitted through RegistPresenter and the SMS
 * SDK, and then the password fields are shown and posted to the server. Results from HTTP
 * callbacks, SMS SDK events and spinner changes are all packed into Messages for mHandler, whose
 * what code picks the UI update. IsSetPwd decides whether the main button submits the code or the
 * new password. The SMS event handler is registered in initView and unregistered in onDestroy.
 */
package cn.com.en.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.entity.MobThrowableData;
import cn.com.en.entity.ResponseData;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.utils.StringUtil;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as the RegistView for RegistPresenter. The presenter sends and checks SMS codes, and this
 * activity receives showTimeCount and RegistSuccess as view callbacks.
 */
public class SetPwdActivity extends BaseActivity implements AccountContract.RegistView {

    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.text_head)
    TextView text_head;
    @BindView(R.id.text_phone_head)
    TextView text_phone_head;
    @BindView(R.id.btn_regist)
    Button mBtnRegist;
    @BindView(R.id.btn_get_code)
    Button mBtnGetCode;
    /**
     * Created in initSMSSDK and kept in this field so that onDestroy can unregister the same
     * instance that was registered.
     */
    EventHandler eventHandler;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.confirm_password)
    EditText confirm_password;
    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_code)
    EditText mEtCode;
    @BindView(R.id.layout_phoneNum)
    LinearLayout layout_phoneNum;
    @BindView(R.id.layout_password)
    LinearLayout layout_password;
    @BindView(R.id.etCodeLayout)
    LinearLayout etCodeLayout;
    @BindView(R.id.countryNum)
    Spinner countrySpinner;
    RegistPresenter mRegistPresenter;
    TimeCount mTimeCount;
    /**
     * Read from the phone field only when btn_get_code is pressed. The code request, the code
     * submission and the password post all reuse this value.
     */
    String phone;
    String password;
    String confirmPassword;
    String code;
    public HashMap<String, String> countryMap;
    /**
     * Dialing code without a plus sign. It is set in case 11 just before the code is requested, so
     * the later code submission uses the same prefix.
     */
    String countryNum;
    /**
     * Holds 0 until the SMS SDK confirms the submitted code, and the CODE_SUCCESS branch then sets
     * it to 1. With 1, btn_regist validates and posts the password instead of resubmitting the
     * code.
     */
    private int IsSetPwd = 0;
    public static final int CODE_COUNTRY_CHANGE = 5;
    public static final int CODE_SUCCESS = 1;
    /**
     * Matches the status that MobThrowableData parses out of an SMS SDK error message, so a wrong
     * code can get its own localized toast.
     */
    public static final int CODE_ERROR = 468;//手机验证码错误
    Boolean boolShowInDialog = false;
    Boolean isGotCode = false;
    /**
     * Created on the thread that builds the activity and bound to that thread's looper. Its
     * branches can therefore touch views even when the message comes from a network or SDK
     * callback thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CODE_COUNTRY_CHANGE:
                    // Turns the spinner label into a dialing prefix through countryMap. For
                    // example, selecting "GB" sets the header to "+44".
                    String str = countrySpinner.getSelectedItem().toString();
                    text_phone_head.setText("+" + countryMap.get(str));
                    break;
                case CODE_ERROR:
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                case CODE_SUCCESS:
                    // Switches to the second stage. The phone and code rows and the back button
                    // are hidden, the password row is shown, and the title changes.
                    layout_phoneNum.setVisibility(View.GONE);
                    etCodeLayout.setVisibility(View.GONE);
                    layout_password.setVisibility(View.VISIBLE);
                    mBtnBack.setVisibility(View.GONE);
                    text_head.setText(getString(R.string.set_new_password));
                    IsSetPwd = 1;
                    break;
                // Sent only after the password post returns an errCode other than 1. It shows the
                // success text and closes the screen.
                case 10:
                    showToast(getString(R.string.set_password_success));
                    finish();
                    break;

                case 11:
                    // Reached after idCheck reports that the number may continue. When nothing is
                    // selected in the spinner, it falls back to "86" before asking the presenter
                    // to send the code.
                    isGotCode = true;
                    if (countrySpinner.getSelectedItem() == null) {
                        countryNum = "86";
                    } else {
                        String s = countrySpinner.getSelectedItem().toString();
                        countryNum = countryMap.get(s);
                    }
                    mRegistPresenter.getVerificationCode(countryNum, phone);
                    break;

                // Generic branch used by every failure or status message in the file: the text in
                // msg.obj is shown as a toast and logged.
                case 0:
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_modify_pwd);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        initSMSSDK();
        initCountry();
    }

    private void initCountry() {
        // Selection changes are posted to mHandler instead of updating the header directly. The
        // header is updated when the message is handled, after initCountry has finished filling
        // countryMap.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Message msg = new Message();
                msg.what = CODE_COUNTRY_CHANGE;
                mHandler.sendMessage(msg);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Keys must equal the spinner labels exactly, and values are dialing codes without a plus
        // sign. Keys mix two-letter and three-letter forms, and several countries share a code:
        // "CA" and "US" both map to "1".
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
        // Converts SMS SDK callbacks into mHandler messages. The what code defaults to 0, so any
        // outcome without a dedicated branch becomes a plain toast.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message message = new Message();
                message.what = 0;
                // An error arrives as a Throwable in data. Its message is parsed, and a status of
                // 468 replaces the raw text with the localized wrong-code string under CODE_ERROR.
                // Any other error shows its raw message.
                if (data instanceof Throwable) {
                    Throwable throwable = (Throwable) data;
                    String msg = throwable.getMessage();
                    message.obj = msg;
                    MobThrowableData mobThrowableData = MobThrowableData.parse(msg);
                    if (mobThrowableData != null && mobThrowableData.getStatus() == CODE_ERROR) {
                        message.what = CODE_ERROR;
                        message.obj = getString(R.string.vcode_wrong);
                    }
                    mHandler.sendMessage(message);
                } else if (result == SMSSDK.RESULT_COMPLETE) {
                    // A completed code submission sends CODE_SUCCESS, which opens the password
                    // stage. A completed code request and a supported-country query only produce a
                    // toast with what 0.
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {

                        message.what = CODE_SUCCESS;
                        message.obj = "验证码成功";
                        mHandler.sendMessage(message);

                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        message.obj = getString(R.string.vcode_has_send);
                        mHandler.sendMessage(message);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        message.obj = "返回支持发送验证码的国家列表";
                        mHandler.sendMessage(message);
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                }
            }
        };
        // Must be paired with the unregister call in onDestroy.
        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
    }

    @Override
    public void initPresenter() {
        // The presenter keeps a reference to this activity as its view and calls back into it
        // through the RegistView methods.
        mRegistPresenter = new RegistPresenter(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Cancelling the countdown stops onTick and onFinish from writing to the button after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        //销毁回调监听接口
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    public void RegistSuccess() {
        // Restarts this same activity and finishes the current one, so the user lands on a fresh
        // first stage with IsSetPwd back at 0.
        Intent intent = new Intent(this, SetPwdActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    public void showTimeCount() {
        // A total of 120000 ms with a 1000 ms interval. The button counts down from about 120
        // seconds in one-second steps and is re-enabled in onFinish.
        mTimeCount = new TimeCount(120000, 1000);// 构造CountDownTimer对象
        mTimeCount.start();
    }

    @OnClick({R.id.btn_get_code, R.id.btn_back, R.id.btn_regist})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                phone = mEtPhone.getText().toString();
                //需要根据用户id和手机号码，验证手机号码是否已经注册。成功再继续
                Logger.e("111111111https://app.example/user/idCheck?phone=" + phone + "&unionId=" + LocalData.getUserUnionId());
                // Asks the server whether the phone number can be used with the stored unionId.
                // The SMS code is requested only after this reply arrives, through message 11.
                HttpUtil.get("https://app.example/user/idCheck?phone=" + phone + "&unionId=" + LocalData.getUserUnionId(), new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = e.getMessage();
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response body is read once into a string and then parsed with Gson
                        // into ResponseData.
                        String responseString = response.body().string();
                        Logger.e("=================" + responseString);
                        Gson gson = new Gson();
                        ResponseData responseData = gson.fromJson(responseString, new TypeToken<ResponseData>() {
                        }.getType());
                        // A msg of "1" means the number is already registered, so a toast is shown
                        // and no code is requested. Any other value sends message 11.
                        if (responseData.getMsg().equals("1")) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = getString(R.string.phone_has_register);
                            mHandler.sendMessage(message);
                        } else {
                            mHandler.sendEmptyMessage(11);
                        }


                    }
                });
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_regist:
                // An empty code field blocks both stages. In the second stage the code is only
                // checked for presence and is not sent again.
                code = mEtCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    showToast(getString(R.string.vcode_empty_tips));
                } else {
                    if (IsSetPwd == 0) {
                        mRegistPresenter.submitVerificationCode(countryNum, phone, code);
                    } else {
                        password = mEtPassword.getText().toString().trim();
                        confirmPassword = confirm_password.getText().toString().trim();
                        // Both fields are trimmed and must have at least 6 characters before they
                        // are compared. For example, "abc12" has 5 characters and shows
                        // password_tips.
                        if (password.length() >= 6 && confirmPassword.length() >= 6) {
                            if (!password.equals(confirmPassword)) {
                                showToast(getString(R.string.password_diff));
                            } else {
                                // The sign is derived from the phone and the plain password by
                                // StringUtil.loginMD5. It is sent together with both of them and
                                // the stored unionId.
                                String sign = StringUtil.loginMD5(phone, password);
                                RequestBody formBody = new FormBody.Builder()
                                        .add("phone", phone)
                                        .add("password", password)
                                        .add("sign", sign)
                                        .add("unionId", LocalData.getUserUnionId())
                                        .build();
                                HttpUtil.post("https://app.example/user/setOrBindPassword", formBody, new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = new Message();
                                        message.what = 0;
                                        message.obj = e.getMessage();
                                        mHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String responseString = response.body().string();
                                        Gson gson = new Gson();
                                        ResponseData responseData = gson.fromJson(responseString, new TypeToken<ResponseData>() {
                                        }.getType());
                                        // An errCode of 1 means the server rejected the request,
                                        // and its msg is shown. Any other errCode sends message
                                        // 10, which reports success and finishes the activity.
                                        if (responseData.getErrCode() == 1) {
                                            Message message = new Message();
                                            message.what = 0;
                                            message.obj = responseData.getMsg();
                                            mHandler.sendMessage(message);
                                        } else {
                                            mHandler.sendEmptyMessage(10);
                                        }

                                    }
                                });
                            }

                        } else {
                            showToast(getString(R.string.password_tips));
                        }


                    }


                }
                break;
        }
    }

    /**
     * 第一个参数为总时间，第二个参数为倒计时的间隔
     */
    public class TimeCount extends CountDownTimer {
        /**
         * The caller passes the total duration and the tick interval in milliseconds.
         * showTimeCount uses 120000 and 1000.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        //定时过程
        @Override
        public void onTick(long millisUntilFinished) {
            // Keeps the button unclickable while the countdown runs. Integer division truncates
            // the remaining time, so 119999 ms shows "119S".
            mBtnGetCode.setClickable(false);
            mBtnGetCode.setText(millisUntilFinished / 1000 + "S");
        }

        //定时完毕
        @Override
        public void onFinish() {
            // Restores the button so the user can request another code once the countdown ends.
            mBtnGetCode.setText("重新获取");
            mBtnGetCode.setClickable(true);
        }
    }
}
