/*
 * Plays a recorded group course video above a swipeable set of slide images, both found from the
 * course id passed in the intent. initView wires the listeners, reports joining the course and
 * requests the course data; the parsed reply reaches the handler as LOAD_PPT, which sets the video
 * source, teacher details, like state and slides. Network callbacks and player listeners never
 * touch views directly; they post one of the message codes to the handler. A self-rescheduling
 * UPDATA_VIDEO_NUM message drives the time labels, the seek bar and the auto-hiding controls, and
 * onDestroy reports leaving the course.
 */
package cn.com.en.main.other;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.entity.GroupCourseData;
import cn.com.en.entity.ResponseData;
import cn.com.en.main.ppt.PicAdapter;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.widget.CustomVideoView;
import cn.com.en.widget.MyRoundHead;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GroupRecordActivity extends BaseActivity {
    /**
     * Values of Message.what understood by the handler; each selects one UI update in
     * handleMessage.
     */
    public final static int UPDATA_VIDEO_NUM = 1;
    public final static int START_PLAY_VIDEO = 2;
    public final static int STOP_PLAY_VIDEO = 3;
    public final static int CHANGE_VIDEO_SIZE = 4;
    public final static int ERROR_CODE = 5;
    public final static int LOAD_PPT = 6;
    public final static int SHOW_CONTROLLER = 7;
    public final static int HIDE_LOADING = 8;
    public final static int HAS_LIKE = 9;
    public final static int CANCEL_LIKE = 10;

    public int screen_height;
    public int screen_width;

    /**
     * True while the expanded layout is shown (slides hidden, video at the top); setScreen flips
     * it on each call.
     */
    private boolean screen_flag = false;
    /**
     * True while the control bar is visible; the progress tick keeps rescheduling itself only
     * while this holds.
     */
    private boolean controller_display = true;
    /**
     * Set after one reopen attempt in onError and cleared in onPrepared, so each successful load
     * allows one more retry.
     */
    private boolean video_reopened = false;
    /**
     * Milliseconds since the control bar was last shown or used, raised in 500 ms steps by the
     * tick and reset to 0 by user actions.
     */
    private int controller_display_time = 0;
    public AudioManager audioManager;
    private MediaController controller;

    @BindView(R.id.main_video)
    CustomVideoView videoView;
    @BindView(R.id.main_controller_liner)
    LinearLayout controllerLayout;
    @BindView(R.id.main_play_seek)
    SeekBar play_seek;
    @BindView(R.id.main_screen_image)
    ImageView screen_image;
    @BindView(R.id.play_pasue_image)
    ImageView play_controller_image;
    @BindView(R.id.main_totally_time)
    TextView totally_time_tv;
    @BindView(R.id.main_current_time)
    TextView current_time_tv;
    @BindView(R.id.loading_text)
    TextView loading_text;
    @BindView(R.id.teacher_img)
    MyRoundHead teacher_img;
    @BindView(R.id.teacher_name)
    TextView teacher_name;
    @BindView(R.id.one2one_btn)
    TextView one2one_btn;
    @BindView(R.id.teacher_info_layout)
    RelativeLayout teacher_info_layout;
    /**
     * Stays 0 until course data arrives; tapping the teacher area does nothing while it is not
     * positive.
     */
    int teacherId = 0;
    int likeCount = 0;
    int hasLike = 0;
    /**
     * Used by the one-to-one button; replaced by the value from the course data once it loads.
     */
    String saleNum = "oralenglish2";
    @BindView(R.id.record_ppt_layout)
    RelativeLayout mPptLayout;
    List<View> mViewList;
    @BindView(R.id.record_ppt_view)
    ViewPager mViewpager;
    PicAdapter mAdapter;
    @BindView(R.id.like_btn)
    TextView like_btn;
    /**
     * Empty until LOAD_PPT builds it; onResume and the error retry both read it.
     */
    String videoUrl = "";

    /**
     * Created without a Looper argument, so messages run on the thread that builds the activity;
     * background callbacks post here to change views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATA_VIDEO_NUM://更新播放百分比
                    // Each tick reads position and duration from the player, so the seek bar's
                    // maximum follows the loaded video.
                    int currentTime = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    updataTimeFormat(totally_time_tv, duration);
                    updataTimeFormat(current_time_tv, currentTime);
                    play_seek.setMax(duration);
                    play_seek.setProgress(currentTime);
                    if (controller_display)//如果显示控制条视频播放中
                    {
                        controller_display_time = controller_display_time + 500;
                        // The tick adds 500 ms per pass, so the bar hides on the 14th tick (14 ×
                        // 500 = 7000). Hiding does not schedule another tick, which stops the
                        // labels and seek bar until SHOW_CONTROLLER restarts the chain.
                        if (controller_display_time >= 7000) {//如果控制条显示之后7秒无操作就隐藏控制条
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
                case CHANGE_VIDEO_SIZE:
                    setScreen();
                    break;
                case ERROR_CODE:
                    // Re-enabling here matters because like-request failures come through this
                    // case; a failure of the initial course fetch also lands here.
                    like_btn.setEnabled(true);
                    showToast((String) msg.obj);
                    break;
                case LOAD_PPT:
                    // A reply that arrives after the screen is closed is dropped.
                    if (isDestroyed())
                        break;
                    GroupCourseData courseData = (GroupCourseData) msg.obj;
                    // The reply holds a relative path that is appended to a fixed media base
                    // before playback starts.
                    videoUrl = "https://media.example/" + courseData.getVideoUrl();
                    Uri uri = Uri.parse(videoUrl);
                    videoView.setVideoURI(uri);
                    videoView.start();
                    // Starts the progress tick; the loading label stays until onPrepared or
                    // buffering end sends HIDE_LOADING.
                    handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
                    teacherId = courseData.getTeacherId();
                    saleNum = courseData.getSaleNum();
                    teacher_name.setText(courseData.getTeacherName());
                    Glide.with(GroupRecordActivity.this).load(courseData.getTeacherImg()).into(teacher_img);
                    hasLike = courseData.getHasLike();
                    likeCount = courseData.getLikeCount();
                    // A hasLike of 0 means not yet liked. For example, likeCount 12 with hasLike 1
                    // shows the liked label with 12 on a grey background.
                    if (hasLike == 0)
                        like_btn.setText("收藏(" + likeCount + ")");
                    else {
                        like_btn.setBackgroundResource(R.drawable.shape_text_grey_c5);
                        like_btn.setText("已收藏(" + likeCount + ")");
                    }

                    // With no slides the slide area is removed and the video and control bar get
                    // the same margins as the expanded layout in setScreen.
                    if (courseData.getPPTCount() == 0)//隐藏ppt界面
                    {
                        mPptLayout.setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams videoViewLayoutParams = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
                        videoViewLayoutParams.setMargins(0, 1, 0, 0);
                        videoView.setLayoutParams(videoViewLayoutParams);
                        ViewGroup.MarginLayoutParams controllerLayoutParams = (ViewGroup.MarginLayoutParams) controllerLayout.getLayoutParams();
                        controllerLayoutParams.setMargins(0, 0, 0, 20);
                        controllerLayout.setLayoutParams(controllerLayoutParams);
                    } else {
                        loadPicSuccess(courseData);
                    }

                    // The one-to-one button is hidden for live members and for teachers.
                    if (courseData.getIsLiveMember() == 1 || LocalData.getIns().IsTeacher == 1)
                        one2one_btn.setVisibility(View.GONE);

                    break;
                case SHOW_CONTROLLER:
                    // The bar was hidden by the tick, so that chain had already stopped; sending
                    // one tick here restarts a single chain.
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_appear);
                    controllerLayout.setAnimation(animation);
                    controllerLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
                    break;
                case HIDE_LOADING:
                    loading_text.setVisibility(View.GONE);
                    break;
                case HAS_LIKE:
                    like_btn.setEnabled(true);
                    // Like count and button look are updated only after the server accepts the
                    // request; hasLike was already flipped in the callback.
                    likeCount = likeCount + 1;
                    like_btn.setBackgroundResource(R.drawable.shape_text_grey_c5);
                    like_btn.setText("已收藏(" + likeCount + ")");
                    showToast("收藏成功");
                    break;
                case CANCEL_LIKE:
                    like_btn.setEnabled(true);
                    // Mirrors HAS_LIKE: the count drops by one and the orange, not-liked style is
                    // restored.
                    likeCount = likeCount - 1;
                    like_btn.setBackgroundResource(R.drawable.shape_text_orange_c5_nob);
                    like_btn.setText("收藏(" + likeCount + ")");
                    showToast("已取消收藏");
                    break;
            }
        }
    };

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_group_record);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        initViewOnClick();
        DisplayMetrics metric = new DisplayMetrics();
        screen_width = metric.widthPixels;
        screen_height = metric.heightPixels;

        // The join report is sent before the course data request and is paired with
        // leaveGroupRecord in onDestroy.
        joinGroupRecord();
        RequestBody formBody = new FormBody.Builder()
                .add("unionId", LocalData.getUserUnionId())
                .add("courseId", getIntent().getStringExtra("courseId"))
                .build();
        HttpUtil.post("https://backend.example/miniApp/getGroupPPTList", formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.obj = e.getMessage();
                message.what = ERROR_CODE;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed on the callback, and only the resulting object is handed to
                // the handler, which fills the views.
                GroupCourseData responseData = new Gson().fromJson(response.body().string(), new TypeToken<GroupCourseData>() {
                }.getType());
                Message message = new Message();
                message.obj = responseData;
                message.what = LOAD_PPT;
                handler.sendMessage(message);
            }
        });


    }

    @Override
    public void initPresenter() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the progress tick while the screen is not visible; onResume starts it again.
        handler.removeMessages(UPDATA_VIDEO_NUM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the tick removed in onPause, once the video is set, as a single chain.
        if (!videoUrl.isEmpty()) {
            handler.removeMessages(UPDATA_VIDEO_NUM);
            handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports leaving the course, then drops any pending tick so the handler does not update
        // views after the activity is gone.
        leaveGroupRecord();
        handler.removeMessages(UPDATA_VIDEO_NUM);
    }

    private void setVideoScreenSize(int width, int height) {
        ViewGroup.LayoutParams videoViewLayoutParams = videoView.getLayoutParams();
        videoViewLayoutParams.width = width;
        videoViewLayoutParams.height = height;
        videoView.setLayoutParams(videoViewLayoutParams);
    }

    /**
     * 更新时间进度
     */
    private void updataTimeFormat(TextView textView, int millisecond) {
        // Example: 3,725,000 ms gives 3725 s, so hh = 1, mm = 125 / 60 = 2 and ss = 5, shown as
        // "01:02:05". For 125,000 ms, hh is 0 and the label is "02:05".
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

    /**
     * 视频播放控制
     */
    private void initViewOnClick() {
        play_controller_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any press restarts the 7-second hide countdown.
                controller_display_time = 0;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    handler.sendEmptyMessage(STOP_PLAY_VIDEO);
                    // Pausing stops the tick, so the time labels and seek bar freeze at the paused
                    // position.
                    handler.removeMessages(UPDATA_VIDEO_NUM);
                } else {
                    videoView.start();
                    handler.sendEmptyMessage(START_PLAY_VIDEO);
                    // Pending ticks are removed before one new tick is sent, so repeated presses
                    // cannot start parallel chains that would count down faster.
                    handler.removeMessages(UPDATA_VIDEO_NUM);
                    handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
                }
            }
        });
        /**
         * 视屏播放改变事件
         */
        play_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The tick sets progress to the current position, so reaching the duration
                // switches the button to the play icon.
                if (videoView.getDuration() == progress)
                    handler.sendEmptyMessage(STOP_PLAY_VIDEO);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the tick during a drag so it does not pull the thumb back to the playing
                // position.
                handler.removeMessages(UPDATA_VIDEO_NUM);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to where the thumb was released, then restarts the tick that
                // onStartTrackingTouch stopped.
                videoView.seekTo(seekBar.getProgress());
                handler.sendEmptyMessage(UPDATA_VIDEO_NUM);
            }
        });

        teacher_info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the teacher's page in WebActivity, passing the teacher id and the user's
                // union id.
                if (teacherId > 0) {
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("Url", "https://app.example/teacher_advert.html?id="
                            + teacherId + "&unionId=" + LocalData.getUserUnionId());
                    startActivity(intent);
                }
            }
        });

        one2one_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                // Uses saleNum, which holds its default until the course data replaces it.
                intent.putExtra("Url", "http://site.example/red-packet-info.html?number="
                        + saleNum);
                startActivity(intent);
            }
        });

        like_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until a reply comes back, which blocks double taps. HAS_LIKE,
                // CANCEL_LIKE and ERROR_CODE all enable it again.
                like_btn.setEnabled(false);
                RequestBody formBody = new FormBody.Builder()
                        .add("unionId", LocalData.getUserUnionId())
                        .add("courseId", getIntent().getStringExtra("courseId"))
                        .build();
                HttpUtil.post("https://app.example/miniApp/setLikeCourse", formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.obj = e.getMessage();
                        message.what = ERROR_CODE;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseData responseData = new Gson().fromJson(response.body().string(), new TypeToken<ResponseData>() {
                        }.getType());
                        if (responseData.getErrCode() == 0) {
                            // The same endpoint both likes and unlikes. The local hasLike decides
                            // which message follows, and it is flipped here on the callback before
                            // the handler changes the count.
                            if (hasLike == 0) {
                                hasLike = 1;
                                handler.sendEmptyMessage(HAS_LIKE);
                            } else {
                                hasLike = 0;
                                handler.sendEmptyMessage(CANCEL_LIKE);
                            }
                        } else {
                            Message message = new Message();
                            message.obj = responseData.getMsg();
                            message.what = ERROR_CODE;
                            handler.sendMessage(message);
                        }
                    }
                });

            }
        });

        /**
         * 屏幕点击事件
         */
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true only when the touch reveals the hidden control bar; otherwise the
                // event is left for the view to handle.
                boolean handled = false;
                if (!controller_display) {
                    controller_display = true;
                    controller_display_time = 0;
                    handler.sendEmptyMessage(SHOW_CONTROLLER);
                    handled = true;
                }
                return handled;
            }
        });
        /**
         * 改变屏幕大小事件
         */
        screen_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller_display_time = 0;
                // Resets the hide countdown, then lets the handler switch between the slide layout
                // and the expanded layout.
                handler.sendEmptyMessage(CHANGE_VIDEO_SIZE);
            }
        });
        /**
         * 显示视频资源信息事件
         */
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Only the end of buffering hides the loading label; all info events are reported
                // as handled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    handler.sendEmptyMessage(HIDE_LOADING);
                }
                return true;
            }
        });
        /**
         * 视频文件加载成功事件
         */
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A successful prepare re-arms the single retry in onError and removes the loading
                // label.
                video_reopened = false;
                handler.sendEmptyMessage(HIDE_LOADING);
            }
        });
        /**
         * 加载错误事件
         */
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error, the stream is reopened from the same URL and started
                // again. A second error before it prepares is left to the VideoView, which
                // tells the user that the video cannot be played.
                if (video_reopened)
                    return false;
                video_reopened = true;
                videoView.stopPlayback();
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoView.requestFocus();
                videoView.start();
                return true;
            }
        });
    }

    public void loadPicSuccess(GroupCourseData data) {
        int pptCount = data.getPPTCount();
        String pptPrefix = data.getPPTPrefix();
        mViewList = new ArrayList<>();
        // Page numbers start at 1. For example, a count of 3 with prefix P loads the images
        // P_1.jpg, P_2.jpg and P_3.jpg, in that order.
        for (int i = 1; i <= pptCount; i++) {
            View viewPic = LayoutInflater.from(this).inflate(R.layout.view_pic, null);
            ImageView imageView = (ImageView) viewPic.findViewById(R.id.image);
            Glide.with(GroupRecordActivity.this).load("https://static.example/" + pptPrefix + "_" + i + ".jpg").into(imageView);
            mViewList.add(viewPic);
        }
        // The adapter is created and attached on the first load; later calls only notify the
        // existing adapter.
        if(mAdapter==null) {
            mAdapter = new PicAdapter(mViewList);
            mViewpager.setAdapter(mAdapter);
        }
        else
            mAdapter.notifyDataSetChanged();
    }

    private void leaveGroupRecord() {
        // Sends the same form as joinGroupRecord but with isLeave set to 1; no callback is passed,
        // so this class does not read the reply.
        RequestBody formBody = new FormBody.Builder()
                .add("unionId", LocalData.getUserUnionId())
                .add("courseId", getIntent().getStringExtra("courseId"))
                .add("isMember", getIntent().getStringExtra("isMember"))
                .add("courseState", "1")
                .add("isLeave", "1")
                .build();
        HttpUtil.post("https://backend.example/topic/saveLiveCourseUsers", formBody);
    }

    private void joinGroupRecord() {
        // isLeave 0 marks a join; the course id and member flag come from the launching intent.
        RequestBody formBody = new FormBody.Builder()
                .add("unionId", LocalData.getUserUnionId())
                .add("courseId", getIntent().getStringExtra("courseId"))
                .add("isMember", getIntent().getStringExtra("isMember"))
                .add("courseState", "1")
                .add("isLeave", "0")
                .build();
        HttpUtil.post("https://backend.example/topic/saveLiveCourseUsers", formBody);
    }

    public int dip2px(final int dpValue) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 2.0, 160 dp gives 320 + 0.5 = 320.5,
        // which truncates to 320.
        return (int) (dpValue * scale + 0.5f);
    }

    public void setScreen() {
        // When screen_flag is true, the slide layout is restored: the video is pulled up by 160
        // dp, the control bar is raised by 320 dp and the slide area is shown. Otherwise the
        // expanded layout is applied.
        if (screen_flag) {
            screen_flag = false;

            ViewGroup.MarginLayoutParams videoViewLayoutParams = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            videoViewLayoutParams.setMargins(0, dip2px(-160), 0, 0);
            videoView.setLayoutParams(videoViewLayoutParams);

            ViewGroup.MarginLayoutParams controllerLayoutParams = (ViewGroup.MarginLayoutParams) controllerLayout.getLayoutParams();
            controllerLayoutParams.setMargins(0, 0, 0, dip2px(320));
            controllerLayout.setLayoutParams(controllerLayoutParams);

            mPptLayout.setVisibility(View.VISIBLE);
        } else {
            screen_flag = true;
            mPptLayout.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams videoViewLayoutParams = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            videoViewLayoutParams.setMargins(0, 1, 0, 0);
            videoView.setLayoutParams(videoViewLayoutParams);
            ViewGroup.MarginLayoutParams controllerLayoutParams = (ViewGroup.MarginLayoutParams) controllerLayout.getLayoutParams();
            controllerLayoutParams.setMargins(0, 0, 0, 20);
            controllerLayout.setLayoutParams(controllerLayoutParams);
        }


    }
}
