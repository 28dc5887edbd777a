/*
 * Lets the user type feedback and send it from the top bar's right button. The text is posted as a
 * form together with the stored user union id, and the server's reply is turned into a Handler
 * message. Every outcome ends in mHandler and is chosen by msg.what: 0 shows a success toast and
 * closes the screen, 1 shows the text carried in msg.obj, and 2 warns about input length. The
 * network callbacks only send messages and do not touch views themselves.
 */
package cn.com.en.main.other;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;

import cn.com.en.Listener.TopbarListener;
import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.widget.MyTopBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements TopbarListener {

    @BindView(R.id.feedback_topbar)
    MyTopBar baseTopBar;
    @BindView(R.id.feed_content)
    EditText feed_content;
    @Override
    public void initContentView() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        baseTopBar.setLeftText(getString(R.string.back));
        baseTopBar.setCenterTitle(getString(R.string.feed_back));
        baseTopBar.setRightText(getString(R.string.Submit));
        // Registers this activity, so top bar clicks arrive in the listener methods below.
        baseTopBar.setOnMyTopBarListener(this);

        //编辑事件
        feed_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs after every edit once the length is 500 or more, so each further
                // keystroke repeats the warning. The text itself is not trimmed here.
                if (feed_content.getText().length() >= 500){
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public void onLeftClick() {

    }

    @Override
    public void OnLeftClick_Back() {
        finish();
    }

    @Override
    public void onRightClick(View v) {
/**
 *     unionId ：用户id
 *     建议内容 content
 *      */
            //提交反馈
            String content = feed_content.getText().toString();
            // TextUtils.isEmpty only rejects null or zero-length text, so text made only of spaces
            // still gets sent.
            if (!TextUtils.isEmpty(content)) {
                RequestBody formBody = new FormBody.Builder()
                        .add("unionId", LocalData.getUserUnionId())
                        .add("content", feed_content.getText().toString())
                        .build();
                // Both callbacks report back through mHandler. They never show toasts or finish
                // the activity directly.
                HttpUtil.post("https://app.example/user/addFeedBack", formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Code 1 carries the exception message, which the handler shows as a
                        // toast.
                        Message message = new Message();
                        message.obj = e.getMessage();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            // If the body is not valid JSON, the exception's message is posted
                            // as a failure (code 1).
                            JSONObject responseData = new JSONObject(response.body().string());
                            Message message = new Message();
                            // optInt returns 0 when ErrCode is absent, so a JSON reply without
                            // that key counts as success. For example, {"ErrCode":3,"Msg":"x"}
                            // goes to the else branch and shows "x".
                            if (responseData.optInt("ErrCode")==0) {
                                message.what = 0;
                                message.obj = responseData;
                                mHandler.sendMessage(message);
                            }else {
                                message.obj = responseData.optString("Msg");
                                message.what = 1;
                                mHandler.sendMessage(message);
                            }

                        } catch (Exception e) {
                            // obtainMessage takes a Message from the pool and sets what=1 and obj
                            // in one call.
                            mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
                        }
                    }
                });
            } else {
                showToast("Content is Empty!");
            }
        }


    @Override
    public void onCenterClick(View v) {

    }

    /**
     * A Handler created this way is bound to the looper of the thread that builds the activity.
     * Because of this, the toasts and finish() run there rather than on the network callback's
     * thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    showToast(R.string.send_success);
                    // The screen closes only after a successful reply. On an error, the user's
                    // text stays in place so it can be sent again.
                    finish();
                    break;
                case 1:
                    showToast(String.valueOf(msg.obj));
                    break;
                case 2:
                    showToast("抱歉，您输入的字数超过最大限制！");
                    break;

                default:
                    break;
            }
        }
    };
}
