/*
 * Screen where the user picks a country, enters a phone number, requests an SMS code and submits
 * it to bind the phone to the stored union id. Button clicks hand the input to BindPhonePresenter.
 * The get-code path first checks the number and, if a code is sent, ends in showTimeCount, which
 * starts a 60-second countdown on the button. SMS SDK callbacks arrive in an EventHandler that
 * turns them into Messages for mHandler. A completed code submission there triggers the
 * presenter's register call, whose success lands in RegistSuccess and closes the screen.
 */
package cn.com.en.main.other;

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
import cn.com.en.utils.LocalData;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.orhanobut.logger.Logger;

import java.util.HashMap;

/**
 * 注册/绑定手机界面
 */
public class BindPhoneActivity extends BaseActivity implements AccountContract.BindPhoneView {
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.btn_get_code)
    Button mBtnGetCode;
    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_code)
    EditText mEtCode;
    @BindView(R.id.btn_regist)
    Button mBtnRegist;
    @BindView(R.id.countryNum)
    Spinner countrySpinner;

    /**
     * Message.what values handled by mHandler; the unnamed value 0 means show the message text as
     * a toast and log it.
     */
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_COUNTRY_CHANGE = 5;         //国家代码更换，更新电话号码归属地区号码
    /**
     * Compared with the status parsed from an SDK error message; when they are equal, the user
     * sees the localized wrong-code string instead of the raw error text.
     */
    public static final int CODE_ERROR = 468;
    Boolean boolShowInDialog = false, isGotCode = false;
    /**
     * Maps each spinner label, taken from the selected item's toString, to the digits shown after
     * "+" in the phone header and sent as countryNum. It is filled once in initCountry. Several
     * labels share a value, e.g. CA and US both map to 1.
     */
    public HashMap<String, String> countryMap;

    BindPhonePresenter mBindPhonePresenter;
    /**
     * Null until the first code request emits a value; onDestroy cancels it and resets it to null.
     */
    TimeCount mTimeCount;
    /**
     * Kept in a field so that the same instance can be unregistered in onDestroy.
     */
    EventHandler eventHandler;
    /**
     * Set on each get-code click and reused unchanged by the submit click and by the CODE_SUCCESS
     * register call. Edits to the phone field after that click have no effect until get-code is
     * pressed again, and before the first click both values are null.
     */
    String phone, code, countryNum;
    @BindView(R.id.text_phone_head)
    TextView text_phone_head;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_bindphone);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        initSMSSDK();
        initCountry();
    }

    private void initCountry() {
        // The listener only queues a message, so the header update runs later on mHandler's
        // looper, after this method has filled countryMap below.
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

        // Keys must equal the spinner labels exactly; a label with no entry makes get() return
        // null, and that null is used as the prefix and the header text.
        countryMap = new HashMap<>();
        //单独迎合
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

        //按字母A-Z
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
        // 创建EventHandler对象
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, final int result, Object data) {
                // Every path starts from what = 0, which mHandler treats as toast-and-log. Only a
                // matched error status or a completed code submission changes it. Routing through
                // mHandler makes the UI work run on the thread that mHandler is bound to,
                // whichever thread the SDK calls from.
                Message message = new Message();
                message.what = 0;
                // The SDK passes a Throwable as data on failure. Its message text is shown unless
                // MobThrowableData.parse yields a status equal to CODE_ERROR; in that case the
                // vcode_wrong string replaces it.
                if (data instanceof Throwable) {
                    Throwable throwable = (Throwable) data;
                    final String msg = throwable.getMessage();
                    message.obj = msg;
                    MobThrowableData mobThrowableData = MobThrowableData.parse(msg);
                    if (mobThrowableData != null && mobThrowableData.getStatus() == CODE_ERROR) {
                        message.what = CODE_ERROR;
                        message.obj = getString(R.string.vcode_wrong);
                    }
                    mHandler.sendMessage(message);
                } else {
                    // Only completed events send a message. Completions for get-code and the
                    // country list keep what = 0 and just show their text, while a completed
                    // submit becomes CODE_SUCCESS and leads to registration.
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        //回调完成
                        if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                            //提交验证码成功
                            message.what = CODE_SUCCESS;
                            message.obj = "验证码成功";
                            mHandler.sendMessage(message);
                        } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            //获取验证码成功
                            message.obj = getString(R.string.vcode_has_send);
                            mHandler.sendMessage(message);
                        } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                            //返回支持发送验证码的国家列表
                            message.obj = "返回支持发送验证码的国家列表";
                            mHandler.sendMessage(message);
                        }
                    } else {
                        ((Throwable) data).printStackTrace();
                    }
                }
            }
        };
        // 注册回调监听接口
        SMSSDK.registerEventHandler(eventHandler);

    }

    /**
     * Created while the activity object is constructed, so the no-argument Handler binds to the
     * main thread's Looper and every case below runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Plain SDK notices and raw error text both arrive here; CODE_ERROR below
                    // shows and logs the same way, only with the replaced wrong-code text.
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                case CODE_SUCCESS:   //验证码提交成功
                    // Reached only after the SDK reports a completed code submission. It registers
                    // with the prefix and phone captured at the last get-code click and the union
                    // id read from LocalData.
                    mBindPhonePresenter.register(countryNum, phone, LocalData.getUserUnionId());
                    break;
                case CODE_COUNTRY_CHANGE:
                    // Reads the current label when the message is handled rather than the position
                    // from the event; e.g. selecting CN shows "+86".
                    String num = countrySpinner.getSelectedItem().toString();
                    text_phone_head.setText("+" + countryMap.get(num));
                    break;
                case CODE_ERROR:
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initPresenter() {
        mBindPhonePresenter = new BindPhonePresenter(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching the button after
        // destruction, and unregistering stops the SDK from delivering events to this instance's
        // handler.
        super.onDestroy();
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    public void RegistSuccess() {
        // Called by the presenter when the register response has errCode 0; finishing here ends
        // the bind flow.
        hideProgress();
        showToast("绑定成功！");
        finish();
    }

    @Override
    public void showTimeCount() {
        // 60000 ms in total with a 1000 ms tick, giving roughly one button update per second for a
        // minute.
        mTimeCount = new TimeCount(60000, 1000);
        mTimeCount.start();
    }

    @OnClick({R.id.btn_get_code, R.id.btn_back, R.id.btn_regist})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                isGotCode = true;
                phone = mEtPhone.getText().toString();
                // With no selected item the prefix defaults to 86; otherwise the label is looked
                // up in countryMap.
                if (countrySpinner.getSelectedItem() == null) {
                    countryNum = "86";
                } else {
                    String num = countrySpinner.getSelectedItem().toString();
                    countryNum = countryMap.get(num);
                }
                // Does not request a code directly. The presenter first checks whether the number
                // is already bound and only then asks for the code, which in turn starts the
                // countdown.
                mBindPhonePresenter.checkNumber(countryNum, phone);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_regist:
                // The phone and prefix sent here are the ones stored at the last get-code click,
                // not the current field contents.
                code = mEtCode.getText().toString();
                mBindPhonePresenter.submitVerificationCode(countryNum, phone, code);
                break;
        }
    }

    /**
     * Drives the get-code button during the resend wait. It is disabled and shows the remaining
     * seconds while ticking, and it is re-enabled with "重新获取" when the countdown ends.
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            mBtnGetCode.setText("重新获取");
            mBtnGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Disabling on every tick keeps the button unclickable for the whole countdown.
            // Integer division truncates, so 59400 ms left shows "59S".
            mBtnGetCode.setClickable(false);
            mBtnGetCode.setText(millisUntilFinished / 1000 + "S");
        }
    }
}
