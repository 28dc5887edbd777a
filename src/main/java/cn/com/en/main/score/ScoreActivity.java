/*
 * Lets a reviewer grade a live session on five score sliders, record a spoken comment of at least
 * one minute, play it back and upload both. initView builds the recording path from the "channel"
 * intent extra, wires the listeners and posts a review-info request. The same onResponse/onFailure
 * pair handles that request and the later upload, telling them apart by whether the reply carries
 * a TopicTitle. Network callbacks only post messages to mHandler, which makes all view changes on
 * the thread that created it. The flags isRecording, isPlaying and hasRecord and the recordTime
 * counter are shared by the click handler, the timer messages and the lifecycle hooks.
 */
package cn.com.en.main.score;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.Listener.TopbarListener;
import cn.com.en.R;
import cn.com.en.base.ActivityCollector;
import cn.com.en.base.BaseActivity;
import cn.com.en.main.ppt.LiveRecordActivity;
import cn.com.en.utils.AudioRecoderUtils;
import cn.com.en.utils.HttpUtil;
import cn.com.en.widget.MyTopBar;
import cn.com.en.widget.ScoreItem;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is its own listener for the score widgets, the HTTP calls, the top bar and the
 * replace-recording dialog, so each callback below comes from one of those sources.
 */
public class ScoreActivity extends BaseActivity implements ScoreItem.onScoreChangeListener, okhttp3.Callback,
        TopbarListener, DialogInterface.OnClickListener {
    @BindView(R.id.score_topbar)
    MyTopBar baseTopBar;
    @BindView(R.id.score_item_speaking)
    ScoreItem mScoreItemSpeaking;
    @BindView(R.id.score_item_pronmunciation)
    ScoreItem mScoreItemPronmunciation;
    @BindView(R.id.score_item_grammar)
    ScoreItem mScoreItemGrammar;
    @BindView(R.id.score_item_vocabulary)
    ScoreItem mScoreItemVocabulary;
    @BindView(R.id.score_item_listening)
    ScoreItem mScoreItemListening;
    @BindView(R.id.iv_record)
    ImageView mIvRecord;
    @BindView(R.id.iv_play)
    ImageView mIvPlay;
    @BindView(R.id.record_second)
    TextView record_second;
    @BindView(R.id.tv_total_score)
    TextView mTvTotalScore;
    @BindView(R.id.class_stuName)
    TextView class_stuName;
    @BindView(R.id.class_time)
    TextView class_time;
    @BindView(R.id.class_title)
    TextView class_title;
    @BindView(R.id.btn_submit)
    Button mBtnSubmit;
    Boolean isRecording = false;
    Boolean isPlaying = false;
    String stuUnionId = "";
    String channel;
    /**
     * 1 when a finished recording exists for this channel: set when the file is found at start or
     * when the recorder reports onStop, and cleared by startRecord.
     */
    int hasRecord = 0;
    /**
     * Seconds of the current recording, raised by each timer message; 60 is the minimum length the
     * record and submit paths enforce.
     */
    int recordTime = 0;
    String filePath = Environment.getExternalStorageDirectory() + "/record/";
    MediaPlayer mMediaPlayer;
    AudioRecoderUtils mAudioRecoderUtils;
    Handler mHandler;
    /**
     * Built once in initView and shown only when recording over an existing file; its buttons land
     * in onClick at the end of the class.
     */
    AlertDialog.Builder build;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_score);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        channel = getIntent().getStringExtra("channel");
        // If the extra is absent, string concatenation makes the file name "null.aac".
        filePath += channel + ".aac";
        baseTopBar.setLeftText(getString(R.string.back));
        baseTopBar.setOnMyTopBarListener(this);
        mScoreItemSpeaking.setonScoreChangeListener(this);
        mScoreItemPronmunciation.setonScoreChangeListener(this);
        mScoreItemGrammar.setonScoreChangeListener(this);
        mScoreItemVocabulary.setonScoreChangeListener(this);
        mScoreItemListening.setonScoreChangeListener(this);
        // Shows the starting sum before any slider is moved.
        updateTotalScore();
        File recFile = new File(filePath);
        // A file left from an earlier visit enables replay at once: the play button moves right,
        // the record button shows and submit is highlighted.
        if (recFile.exists()) {
            hasRecord = 1;
            mIvPlay.setBackgroundResource(R.drawable.ic_replay);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvPlay.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mIvPlay.setLayoutParams(params);
            mIvRecord.setVisibility(View.VISIBLE);
            mBtnSubmit.setBackgroundResource(R.color.amber_500);
            record_second.setText("01:01");
        }
        mAudioRecoderUtils = new AudioRecoderUtils(Environment.getExternalStorageDirectory() + "/record/", channel);
        mAudioRecoderUtils.setOnAudioStatusUpdateListener(new AudioRecoderUtils.OnAudioStatusUpdateListener() {
            @Override
            public void onUpdate(double db, long time) {

            }

            @Override
            public void onStop(String filePath) {
                // Marking the recording as finished here is what lets the play and submit branches
                // use the file.
                hasRecord = 1;
            }
        });
        // 0: review info, 1: error message, 2: upload done, 3: recording timer tick
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        JSONObject json = (JSONObject) msg.obj;
                        class_title.setText(json.optString("TopicTitle"));
                        class_time.setText(json.optString("Time"));
                        class_stuName.setText(json.optString("UserName"));
                        // Only when HasCourseRecord is 1 does the camera icon appear and
                        // stuUnionId get a value, which onRightClick needs before it navigates.
                        if (json.optInt("HasCourseRecord") == 1) {
                            baseTopBar.setRightImage(R.drawable.videocamera);
                            stuUnionId  = json.optString("UserUnionId");
                        }
                        break;
                    case 1:
                        hideProgress();
                        showToast(String.valueOf(msg.obj));
                        break;
                    case 2:
                        hideProgress();
                        showSuccessDialog("Comment successfully");
                        break;
                    case 3:
                        // The counter rises on every tick, but the next tick is scheduled only
                        // while recording goes on and the activity is still listed, which ends the
                        // loop.
                        recordTime++;
                        if (isRecording && ActivityCollector.isActivityExist(ScoreActivity.class)) {
                            if (recordTime == 60) {
                                mIvRecord.setBackgroundResource(R.drawable.ic_stop_record);
                                mBtnSubmit.setText("SUBMIT");
                            }
                            // Formats minutes and seconds, e.g. recordTime 75 gives "01:15".
                            record_second.setText(String.format("%02d", recordTime / 60) + ":" + String.format("%02d", recordTime % 60));
                            mHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                        break;
                }
            }
        };
            // Review-info request; a successful reply with a TopicTitle comes back as message 0.
            RequestBody formBody = new FormBody.Builder().add("channel", getIntent().getStringExtra("channel")).build();
            HttpUtil.post("https://service.example/topic/getLiveReview", formBody, this);
        build = new AlertDialog.Builder(this);
        build.setTitle("Remind");
        build.setMessage("This will replace the previous recordings, continue?");
        build.setPositiveButton("Yes", this);
        build.setNegativeButton("No", this);
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public void onScoreChanged(float score) {
        updateTotalScore();

    }

    private void updateTotalScore() {
        // The cast truncates the sum, e.g. a total of 47.5 is shown as 47.
        float total = mScoreItemSpeaking.getScore() + mScoreItemPronmunciation.getScore() + mScoreItemGrammar.getScore() +
                mScoreItemVocabulary.getScore() + mScoreItemListening.getScore();
        mTvTotalScore.setText(String.valueOf((int) total));
    }


    @OnClick({R.id.iv_record, R.id.iv_play, R.id.btn_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_record:
                // When the audio permission is missing, the request is made only on API 23 and up,
                // and the click ends either way without recording.
                if (!isRecording &
                        mAudioRecoderUtils != null) {
                    if (ContextCompat.checkSelfPermission(ScoreActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                        }
                        return;
                    }
                    // An existing recording is replaced only after the user confirms in the
                    // dialog.
                    if (hasRecord > 0) {
                        build.show();
                    } else {
                        startRecord();
                    }
                } else {
                    // While recording, stopping is refused until 60 seconds have passed.
                    if (recordTime < 60) {
                        showToast("Your audio is at least 1 min long.");
                        return;
                    }
                    stopRecord();
                }
                break;
            case R.id.iv_play:
                if (hasRecord == 1) {
                    if (isPlaying) {
                        stopMedia();
                    } else {
                        playMedia();
                    }
                } else {
                    showToast("recording not found");
                }
                break;
            case R.id.btn_submit:
                // Submit uploads a finished recording, or, while still recording past 60 seconds,
                // stops the recorder and uploads directly without the layout changes stopRecord
                // makes.
                if (hasRecord == 1) {
                    showToast("uploading");
                    uploadRecord();
                } else {
                    if (isRecording) {
                        if (recordTime >= 60) {
                            mAudioRecoderUtils.stopRecord();
                            isRecording = false;
                            uploadRecord();
                        } else {
                            showToast("Your audio is at least 1 min long.");
                        }
                    } else {
                        showToast("recording not found");
                    }
                }
                break;
            default:
                break;
        }


    }

    /**
     * Switches the screen to recording mode: the record button moves to the centre, play is hidden
     * and the one-second timer starts.
     */
    private void startRecord() {
        mAudioRecoderUtils.startRecord();
        mIvRecord.setBackgroundResource(R.drawable.btn_stop_grey);
        mBtnSubmit.setText("Recording...");
        mBtnSubmit.setBackgroundResource(R.color.grey_500);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvRecord.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mIvRecord.setLayoutParams(params);
        mIvPlay.setVisibility(View.GONE);
        record_second.setText("00:00");
        // The tick is scheduled before recordTime is reset, but both run on the handler's thread,
        // so the reset lands before the first tick arrives.
        mHandler.sendEmptyMessageDelayed(3, 1000);
        recordTime = 0;
        // Clearing hasRecord makes play and submit treat the old file as gone until the recorder's
        // onStop sets it again.
        hasRecord = 0;
        isRecording = true;
    }

    /**
     * Restores the idle layout; hasRecord is set by the recorder's onStop callback, not here.
     */
    private void stopRecord() {
        mBtnSubmit.setBackgroundResource(R.color.amber_500);
        mAudioRecoderUtils.stopRecord();
        mIvRecord.setBackgroundResource(R.drawable.ic_record);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvRecord.getLayoutParams();
        params.removeRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mIvRecord.setLayoutParams(params);
        mIvPlay.setBackgroundResource(R.drawable.ic_replay);
        mIvPlay.setVisibility(View.VISIBLE);
        isRecording = false;
        // Resetting the counter means a later recording starts its minimum length from zero.
        recordTime = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPlaying) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        if (isRecording) {
            if (recordTime < 60) {
                mAudioRecoderUtils.stopRecord();
            } else {
                mAudioRecoderUtils.stopRecord();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isPlaying) {
            mMediaPlayer.stop();
        }
        if (isRecording) {
            if (recordTime < 60) {
                stopRecord();
            } else {
                stopRecord();
            }
        }
    }

    /**
     * Each score is truncated to int and then divided by 4, e.g. 18.7 becomes 18 and is sent as 4;
     * the audio file goes as the "record" part.
     */
    private void uploadRecord() {
        showProgress();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("channel", getIntent().getStringExtra("channel"))
                .addFormDataPart("speaking", String.valueOf((int) mScoreItemSpeaking.getScore() / 4))
                .addFormDataPart("pronunciation", String.valueOf((int) mScoreItemPronmunciation.getScore() / 4))
                .addFormDataPart("grammar", String.valueOf((int) mScoreItemGrammar.getScore() / 4))
                .addFormDataPart("vocabulary", String.valueOf((int) mScoreItemVocabulary.getScore() / 4))
                .addFormDataPart("listening", String.valueOf((int) mScoreItemListening.getScore() / 4))
                .addFormDataPart("record", channel + ".aac", RequestBody.create(null, new File(filePath)))
                .build();
        HttpUtil.post("https://service.example/topic/addLiveReview", requestBody, this);
    }

    /**
     * A new player is built for each play; when playback completes, stopMedia frees it and
     * restores the layout.
     */
    private void playMedia() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(ScoreActivity.this, Uri.parse(filePath));
            // prepare is synchronous, so start is called only after the file is loaded.
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopMedia();
                }
            });
            mMediaPlayer.start();
            isPlaying = true;
            mIvPlay.setBackgroundResource(R.drawable.ic_stop);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvPlay.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mIvPlay.setLayoutParams(params);
            mIvRecord.setVisibility(View.GONE);
        } catch (IOException e) {
            Logger.d(e.getMessage());
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            showToast(e.getMessage());
        }

    }

    /**
     * The null check lets this run from both the button and the completion callback.
     */
    private void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isPlaying = false;
        // Views are changed only while ActivityCollector still lists this activity.
        if (ActivityCollector.isActivityExist(ScoreActivity.class)) {
            mIvPlay.setBackgroundResource(R.drawable.ic_replay);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvPlay.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mIvPlay.setLayoutParams(params);
            mIvRecord.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            JSONObject responseData = new JSONObject(response.body().string());
            Message message = new Message();
            if (responseData.optInt("ErrCode") == 0) {
                if (!TextUtils.isEmpty(responseData.optString("TopicTitle"))) {
                    message.what = 0;
                    message.obj = responseData;
                } else {
                    message.what = 2;
                    // Deleting the uploaded file means a later visit to this channel will not find
                    // a recording to replay.
                    File recFile = new File(filePath);
                    if (recFile.exists()) {
                        recFile.delete();
                    }
                }
                mHandler.sendMessage(message);
            } else {
                message.obj = responseData.optString("Msg");
                message.what = 1;
                mHandler.sendMessage(message);
            }
        } catch (Exception e) {
            // Parse or read failures take the same error path as network failures.
            mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
        }
    }


    /**
     * Pressing OK also closes the activity, ending the review screen after an upload.
     */
    public void showSuccessDialog(String msg) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.remind));
        build.setMessage(msg);
        build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        build.show();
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
        if (!TextUtils.isEmpty(stuUnionId)){
            Intent intent = new Intent(this, LiveRecordActivity.class);
            intent.putExtra("topicId",getIntent().getStringExtra("topicId"));
            intent.putExtra("stuUnionId", stuUnionId);
            startActivity(intent);
        }
    }

    @Override
    public void onCenterClick(View v) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                startRecord();
                break;
            case DialogInterface.BUTTON_NEGATIVE:

                break;
        }
    }
}
