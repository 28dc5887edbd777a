package cn.com.en.third.agora.openvcall.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * One-to-one live class: joins the channel named by "ecHANEL", encrypted with "xdL_encr_key_" and
 * "tOK_edsx_Mode" when a key is given, and shows that the user is in the class until hang-up.
 */
public class ChatActivity extends BaseActivity {

    @BindView(R.id.chat_state)
    TextView chat_state;

    RtcEngine mRtcEngine;

    private final IRtcEngineEventHandler mEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(final String channel, int uid, int elapsed) {
            // The engine may report on its own thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chat_state.setText(getString(R.string.in_class, channel));
                }
            });
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_chat);
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mRtcEngine = RtcEngine.create(getApplicationContext(), "", mEventHandler);
        String key = getIntent().getStringExtra("xdL_encr_key_");
        if (!TextUtils.isEmpty(key)) {
            mRtcEngine.setEncryptionSecret(key);
            mRtcEngine.setEncryptionMode(getIntent().getStringExtra("tOK_edsx_Mode"));
        }
        // The class id goes along as the join's optional info; uid 0 lets the engine choose one.
        mRtcEngine.joinChannel(null, getIntent().getStringExtra("ecHANEL"), classId(), 0);
    }

    /**
     * The one-to-one class is a topic; GroupChatActivity's is a course.
     */
    String classId() {
        return getIntent().getStringExtra("topicId");
    }

    @OnClick(R.id.chat_hang_up)
    void onHangUp() {
        mRtcEngine.leaveChannel();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Also covers leaving by back or by the system ending the screen.
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
            RtcEngine.destroy();
            mRtcEngine = null;
        }
        super.onDestroy();
    }
}
