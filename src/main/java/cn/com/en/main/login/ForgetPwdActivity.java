/*
 * Drives a two-step password-reset screen shown over a looping background video. Tapping the
 * get-code button first asks the server whether the phone is registered, and only then has the
 * presenter request an SMS code for the dial code chosen in the country spinner. Once the SMSSDK
 * event handler reports a verified code, the phone and code fields are hidden and the same submit
 * button posts the new password to the server instead. Every network and SDK callback becomes a
 * Message for mHandler, and all view changes happen in its handleMessage. IsSetPwd records which
 * of the two steps the submit button performs.
 */
package cn.com.en.main.login;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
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
import cn.com.en.utils.StringUtil;
import cn.com.en.widget.FullVideoView;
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

public class ForgetPwdActivity extends BaseActivity implements AccountContract.RegistView {
    @BindView(R.id.full_videoview)
    FullVideoView mFullVideoview;

    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_code)
    EditText mEtCode;
    @BindView(R.id.btn_get_code)
    Button mBtnGetCode;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.btn_regist)
    Button mBtnRegist;
    @BindView(R.id.btn_back)
    Button mBtnBack;

    @BindView(R.id.countryNum)
    Spinner countrySpinner;

    /**
     * Step flag: 0 while the code is still to be verified, and 1 once CODE_SUCCESS has been
     * handled, after which the submit button updates the password.
     */
    private int IsSetPwd = 0;
    String code;
    String phone;
    String password;
    String confirmPassword;

    @BindView(R.id.confirm_password)
    EditText confirm_password;

    /**
     * Built in initPresenter with this activity as its view.
     */
    RegistPresenter mRegistPresenter;
    TimeCount mTimeCount;

    @BindView(R.id.etCodeLayout)
    LinearLayout etCodeLayout;

    @BindView(R.id.layout_password)
    LinearLayout layout_password;

    @BindView(R.id.layout_phoneNum)
    LinearLayout layout_phoneNum;

    @BindView(R.id.text_head)
    TextView text_head;

    @BindView(R.id.text_phone_head)
    TextView text_phone_head;
    EventHandler eventHandler;

    public static final int CODE_SUCCESS = 1;
    public static final int CODE_ERROR = 468; // 验证码错误
    public static final int CODE_COUNTRY_CHANGE = 5;
    /**
     * Filled in initCountry. The keys are the spinner's item text, so a spinner entry is turned
     * into a dial code by its displayed string.
     */
    public HashMap<String, String> countryMap;//<国家缩写,区号>
    Boolean boolShowInDialog = false;
    Boolean isGotCode = false;
    /**
     * Set when a code is requested (message 11) and passed again with the code at verification
     * time.
     */
    String countryNum;

    /**
     * Handler消息处理
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 shows msg.obj as a toast, and CODE_ERROR does the same for a wrong
            // code. 10 means the server accepted the new password, 11 means the phone is
            // registered so a code may be requested, and CODE_COUNTRY_CHANGE refreshes the
            // dial-code prefix. Posting here moves the results of the callbacks onto the thread
            // that created this handler, where the views are touched.
            switch (msg.what) {
                case CODE_SUCCESS://验证码正确
                    // Swaps to the password step: the phone and code rows hide and the password
                    // row shows. IsSetPwd then flips, so the next submit posts the password
                    // instead of verifying the code.
                    layout_phoneNum.setVisibility(View.GONE);
                    etCodeLayout.setVisibility(View.GONE);
                    layout_password.setVisibility(View.VISIBLE);
                    text_head.setText(getString(R.string.set_new_password));
                    mBtnBack.setVisibility(View.GONE);
                    IsSetPwd = 1;
                    break;
                case 0:
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                case CODE_ERROR:
                    showToast(String.valueOf(msg.obj));
                    Logger.d(msg.obj);
                    break;
                case 10:
                    showToast(getString(R.string.set_password_success));
                    ModifySuccess();
                    break;
                case 11:
                    isGotCode = true;
                    // With no selection, the dial code falls back to "86". Otherwise the selected
                    // item's text is looked up, so "GB" gives "44".
                    if (countrySpinner.getSelectedItem() == null) {
                        countryNum = "86";
                    } else {
                        String n = countrySpinner.getSelectedItem().toString();
                        countryNum = countryMap.get(n);
                    }
                    // Reached only after the hasPhoneRegister check returned a msg other than "0".
                    mRegistPresenter.getVerificationCode(countryNum, phone);
                    break;
                case CODE_COUNTRY_CHANGE:
                    String num = countrySpinner.getSelectedItem().toString();
                    // For example, selecting "CN" shows "+86" in front of the phone field.
                    text_phone_head.setText("+" + countryMap.get(num));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_forget_pwd);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The SMS event handler is registered here, before any button can request a code, and
        // unregistered in onDestroy.
        initBgVideo();
        initSMSSDK();
        initCountry();
    }

    private void initCountry() {
        // The listener only posts a message, so the prefix lookup runs later on mHandler, after
        // this method has finished filling countryMap below.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Message msg = new Message();
                msg.what = CODE_COUNTRY_CHANGE;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Keys mix two- and three-letter abbreviations and must match the spinner's item text
        // exactly. Several keys share a dial code; CA and US both map to "1".
        countryMap = new HashMap<String, String>();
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

        countryMap.put("ABW", "297"); // 阿鲁巴
        countryMap.put("AFG", "93"); // 阿富汗
        countryMap.put("AGO", "244"); // 安哥拉
        countryMap.put("AIA", "1264"); // 安圭拉岛
        countryMap.put("ALB", "355"); // 阿尔巴尼亚
        countryMap.put("AND", "376"); // 安道尔
        countryMap.put("ARE", "971"); // 阿联酋
        countryMap.put("ARG", "54"); // 阿根廷
        countryMap.put("ARM", "374"); // 亚美尼亚
        countryMap.put("AUT", "43"); // 奥地利

        countryMap.put("AZE", "994"); // 阿塞拜疆
        countryMap.put("BDI", "257"); // 布隆迪
        countryMap.put("BEL", "32"); // 比利时
        countryMap.put("BEN", "229"); // 贝宁
        countryMap.put("BFA", "226"); // 布基纳法索
        countryMap.put("BGD", "880"); // 孟加拉国
        countryMap.put("BGR", "359"); // 保加利亚
        countryMap.put("BHR", "973"); // 巴林
        countryMap.put("BLR", "375"); // 白俄罗斯
        countryMap.put("BLZ", "501"); // 伯利兹
        countryMap.put("BOL", "591"); // 玻利维亚
        countryMap.put("BRU", "673"); // 文莱

        countryMap.put("BTN", "975"); // 不丹
        countryMap.put("BWA", "267"); // 博茨瓦纳
        countryMap.put("CAF", "236"); // 中非共和国
        countryMap.put("CHE", "41"); // 瑞士
        countryMap.put("CHL", "56"); // 智利

        countryMap.put("CIV", "225"); // 科特迪瓦

        countryMap.put("CMR", "237"); // 喀麦隆

        countryMap.put("COD", "243"); // 刚果民主共和国
        countryMap.put("COG", "242"); // 刚果共和国
        countryMap.put("COL", "57"); // 哥伦比亚
        countryMap.put("CPV", "238"); // 佛得角
        countryMap.put("CRI", "506"); // 哥斯达黎加
        countryMap.put("CUB", "53"); // 古巴
        countryMap.put("CYP", "357"); // 塞浦路斯
        countryMap.put("CZE", "420"); // 捷克
        countryMap.put("DEU", "49"); // 德国

        countryMap.put("DJI", "253"); // 吉布提
        countryMap.put("DNK", "45"); // 丹麦
        countryMap.put("DMA", "1767"); // 多米尼克
        countryMap.put("DOM", "1809"); // 多米尼加共和国
        countryMap.put("DZA", "213"); // 阿尔及利亚
        countryMap.put("ECU", "593"); // 厄瓜多尔
        countryMap.put("EGY", "20"); // 埃及
        countryMap.put("ESP", "34"); // 西班牙
        countryMap.put("EST", "372"); // 爱沙尼亚
        countryMap.put("ETH", "251"); // 埃塞俄比亚

        countryMap.put("FIN", "358"); // 芬兰
        countryMap.put("FJI", "679"); // 斐济
        countryMap.put("GAB", "241"); // 加蓬

        countryMap.put("GEO", "995"); // 格鲁吉亚
        countryMap.put("GHA", "233"); // 加纳

        countryMap.put("GIN", "224"); // 几内亚
        countryMap.put("GMB", "220"); // 冈比亚
        countryMap.put("GNB", "245"); // 几内亚比绍
        countryMap.put("GNQ", "240"); // 赤道几内亚
        countryMap.put("GRC", "30"); // 希腊
        countryMap.put("GRD", "1473"); // 格林纳达

        countryMap.put("GRL", "299"); // 格陵兰岛

        countryMap.put("GUM", "1671"); // 关岛
        countryMap.put("GUY", "592"); // 圭亚那
        countryMap.put("HK", "852"); // 香港
        countryMap.put("HND", "504"); // 洪都拉斯
        countryMap.put("HRV", "385"); // 克罗地亚
        countryMap.put("HT", "509"); // 海地
        countryMap.put("HUN", "36"); // 匈牙利
        countryMap.put("IDN", "62"); // 印度尼西亚
        countryMap.put("IND", "91"); // 印度
        countryMap.put("IRL", "353"); // 爱尔兰
        countryMap.put("IRN", "98"); // 伊朗
        countryMap.put("IRQ", "964"); // 伊拉克
        countryMap.put("ISL", "354"); // 冰岛
        countryMap.put("ISR", "972"); // 以色列
        countryMap.put("ITA", "39"); // 意大利
        countryMap.put("JAM", "1876"); // 牙买加
        countryMap.put("JOR", "962"); // 约旦
        countryMap.put("JPN", "81"); // 日本
        countryMap.put("KEN", "254"); // 肯尼亚
        countryMap.put("KGZ", "996"); // 吉尔吉斯斯坦
        countryMap.put("KHM", "855"); // 柬埔寨
        countryMap.put("KWT", "965"); // 科威特
        countryMap.put("LAO", "856"); // 老挝
        countryMap.put("LBN", "961"); // 黎巴嫩
        countryMap.put("LBR", "231"); // 利比里亚
        countryMap.put("LBY", "218"); // 利比亚
        countryMap.put("LCA", "1758"); // 圣卢西亚
        countryMap.put("LIE", "423"); // 列支敦士登
        countryMap.put("LKA", "94"); // 斯里兰卡
        countryMap.put("LSO", "266"); // 莱索托
        countryMap.put("LTU", "370"); // 立陶宛
        countryMap.put("LUX", "352"); // 卢森堡
        countryMap.put("LVA", "371"); // 拉脱维亚
        countryMap.put("MAC", "853"); // 澳门
        countryMap.put("MAR", "212"); // 摩洛哥
        countryMap.put("MCO", "377"); // 摩纳哥
        countryMap.put("MDA", "373"); // 摩尔多瓦
        countryMap.put("MDG", "261"); // 马达加斯加
        countryMap.put("MDV", "960"); // 马尔代夫
        countryMap.put("MEX", "52"); // 墨西哥
        countryMap.put("MKD", "389"); // 马其顿
        countryMap.put("MLI", "223"); // 马里
        countryMap.put("MLT", "356"); // 马耳他
        countryMap.put("MMR", "95"); // 缅甸
        countryMap.put("MNE", "382"); // 黑山
        countryMap.put("MNG", "976"); // 蒙古
        countryMap.put("MOZ", "258"); // 莫桑比克
        countryMap.put("MRT", "222"); // 毛里塔尼亚
        countryMap.put("MS", "1664"); // 蒙特塞拉特
        countryMap.put("MTQ", "596"); // 马提尼克岛
        countryMap.put("MUS", "230"); // 毛里求斯
        countryMap.put("MWI", "265"); // 马拉维
        countryMap.put("MYS", "60"); // 马来西亚
        countryMap.put("NAM", "264"); // 纳米比亚
        countryMap.put("NER", "227"); // 尼日尔
        countryMap.put("NGA", "234"); // 尼日利亚
        countryMap.put("NIC", "505"); // 尼加拉瓜
        countryMap.put("NLD", "31"); // 荷兰
        countryMap.put("NOR", "47"); // 挪威
        countryMap.put("OMN", "968"); // 阿曼

        countryMap.put("PAK", "92"); // 巴基斯坦
        countryMap.put("PAN", "507"); // 巴拿马
        countryMap.put("PER", "51"); // 秘鲁
        countryMap.put("TLS", "670"); // 东帝汶
        countryMap.put("PLE", "970"); // 巴勒斯坦
        countryMap.put("PNG", "675"); // 巴布亚新几内亚
        countryMap.put("POL", "48"); // 波兰
        countryMap.put("PRT", "351"); // 葡萄牙
        countryMap.put("PRY", "595"); // 巴拉圭
        countryMap.put("QAT", "974"); // 卡塔尔
        countryMap.put("ROU", "40"); // 罗马尼亚
        countryMap.put("RSA", "27"); // 南非
        countryMap.put("RWA", "250"); // 卢旺达
        countryMap.put("SAU", "966"); // 沙特阿拉伯
        countryMap.put("SB", "677"); // 所罗门群岛
        countryMap.put("SDN", "249"); // 苏丹
        countryMap.put("SEN", "221"); // 塞内加尔
        countryMap.put("SGP", "65"); // 新加坡
        countryMap.put("SLE", "232"); // 塞拉利昂
        countryMap.put("SLV", "503"); // 萨尔瓦多
        countryMap.put("SOM", "252"); // 索马里
        countryMap.put("SRB", "381"); // 塞尔维亚
        countryMap.put("SSD", "211"); // 南苏丹
        countryMap.put("STP", "239"); // 圣多美和普林西比
        countryMap.put("SUR", "597"); // 苏里南
        countryMap.put("SVK", "421"); // 斯洛伐克
        countryMap.put("SVN", "386"); // 斯洛文尼亚
        countryMap.put("SWE", "46"); // 瑞典
        countryMap.put("SWZ", "268"); // 斯威士兰
        countryMap.put("SYC", "248"); // 塞舌尔
        countryMap.put("SYR", "963"); // 叙利亚
        countryMap.put("TCD", "235"); // 乍得
        countryMap.put("TGO", "228"); // 多哥
        countryMap.put("TJK", "992"); // 塔吉克斯坦
        countryMap.put("TKM", "993"); // 土库曼斯坦
        countryMap.put("TUN", "216"); // 突尼斯
        countryMap.put("TUR", "90"); // 土耳其
        countryMap.put("TWN", "886"); // 中国台湾
        countryMap.put("TZA", "255"); // 坦桑尼亚
        countryMap.put("UGA", "256"); // 乌干达
        countryMap.put("UKR", "380"); // 乌克兰
        countryMap.put("URY", "598"); // 乌拉圭
        countryMap.put("UZB", "998"); // 乌兹别克斯坦
        countryMap.put("VCT", "1784"); // 圣文森特岛
        countryMap.put("VEN", "58"); // 委内瑞拉
        countryMap.put("VNM", "84"); // 越南
        countryMap.put("VUT", "678"); // 瓦努阿图
        countryMap.put("WSM", "685"); // 西萨摩亚
        countryMap.put("YEM", "967"); // 也门
        countryMap.put("ZMB", "260"); // 赞比亚
        countryMap.put("ZWE", "263"); // 津巴布韦
    }

    /**
     * 初始化短信验证码SDK
     */
    private void initSMSSDK() {
        // Called for each SMSSDK event. It only builds a Message and posts it, leaving all UI work
        // to mHandler.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message message = new Message();
                message.what = 0;
                // Failures arrive as a Throwable in data, and its message is shown as is. If
                // MobThrowableData parses a status equal to CODE_ERROR, the localized wrong-code
                // text is shown instead.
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
                } else {
                    // For completed events, a verified code becomes CODE_SUCCESS, which opens the
                    // password step. A sent code or a country list only produces a toast through
                    // what 0.
                    if (result == SMSSDK.RESULT_COMPLETE) {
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
            }
        };
        // Paired with unregisterEventHandler in onDestroy.
        SMSSDK.registerEventHandler(eventHandler);
    }

    private void initBgVideo() {
        // Plays the bundled raw video through its android.resource URI and starts it again on each
        // completion, so it loops.
        mFullVideoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loging_bg));
        mFullVideoview.start();
        mFullVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mFullVideoview.start();
            }
        });
    }

    @Override
    public void initPresenter() {
        mRegistPresenter = new RegistPresenter(this);
    }

    @Override
    protected void onRestart() {
        // onStop stops playback, so the video is set up and started again when the activity comes
        // back.
        initBgVideo();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        mFullVideoview.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown keeps onTick and onFinish from touching the button after the
        // activity is destroyed.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        SMSSDK.unregisterEventHandler(eventHandler); //解除验证码注册

    }


    /**
     * 注册成功
     */
    @Override
    public void RegistSuccess() {
        // Opens SetPwdActivity and finishes this screen, so going back does not return here.
        Intent intent = new Intent(this, SetPwdActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Reached from message 10 after the server accepts the new password. It returns to
     * LoginActivity and closes this screen.
     */
    public void ModifySuccess() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * 计数器
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables the button with a retry label once the countdown ends.
            mBtnGetCode.setText("重新获取");
            mBtnGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disables the button for the whole countdown and shows whole seconds left. With
            // 119999 ms remaining, integer division gives "119S".
            mBtnGetCode.setClickable(false);
            mBtnGetCode.setText(millisUntilFinished / 1000 + "S");
        }
    }

    @Override
    public void showTimeCount() {
        // A two-minute countdown that ticks every second. Each call creates a new timer and
        // replaces the reference to any earlier one.
        mTimeCount = new TimeCount(120000L, 1000L);
        mTimeCount.start();
    }

    @OnClick({R.id.btn_get_code, R.id.btn_back, R.id.btn_regist})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                // The phone is read from the field only here. The verify and password-update steps
                // reuse this field value, so editing the phone field afterwards does not change
                // the number they send.
                phone = mEtPhone.getText().toString();
                // 获取验证码前查看该手机是否已经被注册
                HttpUtil.get("https://app.example/user/hasPhoneRegister?phone=" + Uri.encode(phone), new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure shows the exception message through the what-0 toast.
                        Message message = new Message();
                        message.what = 0;
                        message.obj = e.getMessage();
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Gson gson = new Gson();
                        // The body is parsed into ResponseData, and its msg carries the answer.
                        // "0" means the phone is not registered and only shows a toast; any other
                        // value sends message 11, which requests the code.
                        ResponseData responseData = gson.fromJson(response.body().string(), new TypeToken<ResponseData>() {
                        }.getType());
                        Logger.e("========================" + phone + "====" + responseData.getMsg());
                        if (responseData.getMsg().equals("0")) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = getString(R.string.phone_not_register);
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
                code = mEtCode.getText().toString();
                // The code field is checked before IsSetPwd, so an empty code also blocks the
                // password step, even though that row is hidden by then.
                if (TextUtils.isEmpty(code)) {
                    showToast(getString(R.string.vcode_empty_tips));
                    break;
                }
                // 验证验证码是否正确
                if (IsSetPwd == 0) {
                    // Step one: the screen moves to the password step only when mHandler later
                    // receives CODE_SUCCESS from the SMS event handler.
                    mRegistPresenter.submitVerificationCode(countryNum, phone, code);
                } else {
                    password = mEtPassword.getText().toString().trim();
                    confirmPassword = confirm_password.getText().toString().trim();
                    // Both trimmed fields need at least six characters, so "abc12" fails and
                    // "abc123" passes. They must also match exactly.
                    if (password.length() < 6 || confirmPassword.length() < 6) {
                        showToast(getString(R.string.password_tips));
                        break;
                    }
                    if (!password.equals(confirmPassword)) {
                        showToast(getString(R.string.password_diff));
                        break;
                    }
                    // The sign comes from StringUtil.loginMD5 over the phone and password and is
                    // sent alongside them in the form.
                    String sign = StringUtil.loginMD5(phone, password);

                    RequestBody formBody = new FormBody.Builder()
                            .add("phone", phone)
                            .add("password", password)
                            .add("sign", sign)
                            .build();

                    HttpUtil.post("https://app.example/user/UpdataPassword", formBody, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed update request shows the exception message as a toast and
                            // leaves the screen on the password step.
                            Message message = new Message();
                            message.what = 0;
                            message.obj = e.getMessage();
                            mHandler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Gson gson = new Gson();
                            ResponseData responseData = gson.fromJson(response.body().string(), new TypeToken<ResponseData>() {
                            }.getType());
                            // errCode 1 shows the server's msg as a toast. Any other value is
                            // treated as success and sends message 10.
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
                break;
        }
    }
}
