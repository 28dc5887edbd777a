package cn.com.en.main.common;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.widget.CustomVideoView;

/**
 * Plays a topic's review video ("videoUrl") with a controller like GroupRecordActivity's: play and
 * pause, progress and volume seek bars, time labels and a full-screen toggle that turns to
 * landscape unless the video is vertical ("IsVertical" 1). Views are bound by the checked-in
 * VideoShowActivity_ViewBinding, which assigns the fields below by name.
 */
public class VideoShowActivity extends BaseActivity {
    public final static int UPDATA_VIDEO_NUM = 1;
    public final static int START_PLAY_VIDEO = 2;
    public final static int STOP_PLAY_VIDEO = 3;
    public final static int SHOW_CONTROLLER = 4;

    /** Height of the video box outside full-screen mode, as in the layout. */
    private final static int VIDEO_HEIGHT_DP = 240;

    CustomVideoView videoView;
    RelativeLayout videoLayout;
    LinearLayout controllerLayout;
    SeekBar play_seek;
    SeekBar volume_seek;
    ImageView play_controller_image;
    ImageView screen_image;
    ImageView volume_Image;
    TextView current_time_tv;
    TextView totally_time_tv;

    public AudioManager audioManager;
    private boolean screen_flag = false;
    private boolean controller_display = true;
    private int controller_display_time = 0;
    private int isVertical = 0;

    /**
     * Runs on the main thread; every view change of the player goes through this switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 500 ms tick while the controller shows: refreshes the labels and the seek bar
                // (max in milliseconds, like seekTo), and hides the controller after 7 s idle.
                case UPDATA_VIDEO_NUM:
                    int currentTime = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    updataTimeFormat(totally_time_tv, duration);
                    updataTimeFormat(current_time_tv, currentTime);
                    play_seek.setMax(duration);
                    play_seek.setProgress(currentTime);
                    if (controller_display) {
                        controller_display_time = controller_display_time + 500;
                        if (controller_display_time >= 7000) {
                            controller_display_time = 0;
                            controller_display = false;
                            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_disappear);
                            controllerLayout.setAnimation(animation);
                            controllerLayout.setVisibility(View.INVISIBLE);
                        } else
                            handler.sendEmptyMessageDelayed(UPDATA_VIDEO_NUM, 500);
                    }
                    break;
                case START_PLAY_VIDEO:
                    play_controller_image.setImageResource(R.drawable.iv_pause);
                    break;
                case STOP_PLAY_VIDEO:
                    play_controller_image.setImageResource(R.drawable.video_play_blue);
                    break;
                case SHOW_CONTROLLER:
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_appear);
                    controllerLayout.setAnimation(animation);
                    controllerLayout.setVisibility(View.VISIBLE);
                    handler.removeMessages(UPDATA_VIDEO_NUM);
                    handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
                    break;
            }
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_video_show);
    }

    @Override
    public void initPresenter() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isVertical = getIntent().getIntExtra("IsVertical", 0);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volume_seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume_seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        initViewOnClick();

        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        videoView.start();
        handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(UPDATA_VIDEO_NUM);
    }

    @Override
    protected void onDestroy() {
        handler.removeMessages(UPDATA_VIDEO_NUM);
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * mm:ss, or hh:mm:ss from one hour on.
     */
    private void updataTimeFormat(TextView textView, int millisecond) {
        int second = millisecond / 1000;
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String str;
        if (hh != 0) {
            str = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            str = String.format("%02d:%02d", mm, ss);
        }
        textView.setText(str);
    }

    private void initViewOnClick() {
        play_controller_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller_display_time = 0;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    handler.sendEmptyMessage(STOP_PLAY_VIDEO);
                    // Paused: the labels hold the paused position.
                    handler.removeMessages(UPDATA_VIDEO_NUM);
                } else {
                    videoView.start();
                    handler.sendEmptyMessage(START_PLAY_VIDEO);
                    handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
                }
            }
        });

        play_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress reaches the duration only at the end: back to the play icon.
                if (videoView.getDuration() == progress)
                    handler.sendEmptyMessage(STOP_PLAY_VIDEO);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The tick must not move the thumb while it is dragged.
                handler.removeMessages(UPDATA_VIDEO_NUM);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                controller_display_time = 0;
                videoView.seekTo(seekBar.getProgress());
                handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
            }
        });

        // The volume bar runs from 0 to the music stream's maximum and sets that stream.
        volume_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                controller_display_time = 0;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A touch on the video shows the hidden controller again.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!controller_display) {
                    controller_display = true;
                    controller_display_time = 0;
                    handler.sendEmptyMessage(SHOW_CONTROLLER);
                    return true;
                }
                return false;
            }
        });

        screen_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller_display_time = 0;
                setScreen();
            }
        });
    }

    /**
     * Toggles full screen: the video box fills the window without the status bar, turned to
     * landscape for a horizontal video; back to portrait and its layout height otherwise.
     */
    public void setScreen() {
        screen_flag = !screen_flag;
        ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
        if (screen_flag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (isVertical == 0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            params.height = (int) (VIDEO_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        }
        videoLayout.setLayoutParams(params);
    }
}
