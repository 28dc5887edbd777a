package cn.com.en.main.ppt;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.entity.PicData;
import cn.com.en.utils.LocalData;

/**
 * Plays the class recording of one topic ("topicId"), for the student "stuUnionId" when given,
 * else for the user. The recording comes with the topic's slide data.
 */
public class LiveRecordActivity extends BaseActivity implements PPTContract.View {

    PPTPresenter mPPTPresenter;

    @BindView(R.id.record_video)
    VideoView videoView;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_live_record);
    }

    @Override
    public void initPresenter() {
        mPPTPresenter = new PPTPresenter(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        String stuUnionId = getIntent().getStringExtra("stuUnionId");
        String planId = getIntent().getStringExtra("planId");
        // As in PPTActivity, an absent or empty planId is sent as "0".
        mPPTPresenter.loadPic(getIntent().getStringExtra("topicId"),
                TextUtils.isEmpty(stuUnionId) ? LocalData.getUserUnionId() : stuUnionId,
                TextUtils.isEmpty(planId) ? "0" : planId);
    }

    @Override
    public void loadPicSuccess(PicData data) {
        if (TextUtils.isEmpty(data.getRecordFile())) {
            // Nothing to play: say so and leave the empty screen.
            showToast(getString(R.string.no_record_alert));
            finish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(data.getRecordFile()));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
