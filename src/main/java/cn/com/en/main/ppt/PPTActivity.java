/*
 * Shows a topic's slide images in a ViewPager, plus a menu of actions for that topic: booking or
 * cancelling a booking, the review video or homework page, adding it to or removing it from the
 * schedule, and the recorded replay. initView reads the topicId extra, asks the presenter to load
 * the slides and starts the arrow-blink messages. loadPicSuccess then sets the flags from the
 * returned PicData and posts a request asking whether the topic may be added. The HTTP callbacks
 * write some flags directly and pass every toast and view change to mHandler as a numeric message
 * code. onViewClicked reads those shared flags to decide whether a tap sends a request, opens a
 * page or only shows a toast.
 */
package cn.com.en.main.ppt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.Listener.TopbarListener;
import cn.com.en.R;
import cn.com.en.base.ActivityCollector;
import cn.com.en.base.BaseActivity;
import cn.com.en.entity.PicData;
import cn.com.en.main.common.VideoShowActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.widget.MyTopBar;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PPTActivity extends BaseActivity implements PPTContract.View, TopbarListener, DialogInterface.OnClickListener {

    PPTPresenter mPPTPresenter;

    PicAdapter mAdapter;

    List<View> mViewList;

    /**
     * 1 only when the data offers booking and the user is not a teacher; while 0, taps on btn_book
     * do nothing.
     */
    int hasBook = 0;
    /**
     * Set to 1 when the loaded booking may be cancelled, so btn_book opens the confirm dialog
     * instead of the booking page.
     */
    int isCancle = 0;
    /**
     * Booking slot sent as "timeId" when the cancellation is confirmed.
     */
    int timeId = 0;
    /**
     * Starts at 1, so the replay item opens LiveRecordActivity until loadPicSuccess finds no
     * record file and sets it to 0.
     */
    int hasRecord = 1;
    /**
     * Review homework id; a value above 0 opens the homework page when there is no review video.
     */
    int eTopicId = 0;
    /**
     * 1 while the topic may be added to the schedule; set by the CanAddTopic reply and flipped by
     * the add (to 0) and remove (to 1) results.
     */
    int isAddTopic = 0;
    /**
     * Counts arrow-hide phases; blinking stops once it reaches 4.
     */
    int playTime = 0;
    /**
     * 1 while the topic can be removed from the schedule; loaded from PicData and flipped by the
     * add and remove results.
     */
    int isRemoveTopic = 0;
    /**
     * Passed on to VideoShowActivity as "IsVertical" with the review video.
     */
    int isVertical = 0;

    /**
     * Message codes: 0 booking cancelled, 1 toast of msg.obj, 2 add not allowed, 3 added, 5
     * removed, 10 and 11 hide and show the slide arrows.
     */
    Handler mHandler;

    /**
     * Confirm dialog for cancelling a booking; both buttons call back into
     * onClick(DialogInterface, int).
     */
    AlertDialog.Builder builder ;

    /**
     * Replaced in initView by the "topicId" extra and sent with each schedule request.
     */
    String topicId = "0";
    /**
     * Toast shown when add is tapped but not allowed: the server's Msg from CanAddTopic, or the
     * already-scheduled text set after a successful add.
     */
    String addTopicMsg = "";
    /**
     * Passed to LiveRecordActivity; set only when a record file exists.
     */
    String stuUnionId = "";
    /**
     * Review video URL; when it is not empty it wins over eTopicId.
     */
    String preVideo = "";

    @BindView(R.id.ppt_topbar)
    MyTopBar baseTopBar;
    @BindView(R.id.pptviewpager)
    ViewPager mViewpager;
    @BindView(R.id.btn_book)
    Button btn_book;
    @BindView(R.id.btn_more)
    Button btn_more;
    @BindView(R.id.layout_more)
    LinearLayout layout_more;
    @BindView(R.id.img_left_slide)
    ImageView img_left_slide;
    @BindView(R.id.img_right_slide)
    ImageView img_right_slide;
    @BindView(R.id.text_view_topic)
    TextView text_view_topic;
    @BindView(R.id.text_add_topic)
    TextView text_add_topic;
    @BindView(R.id.text_remove_topic)
    TextView text_remove_topic;
    @BindView(R.id.text_view_record)
    TextView text_view_record;

    @Override
    public void initContentView() {
        setContentView(R.layout.activity_ppt);
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        // The first of several reads of this extra; the booking and replay actions read it again
        // from the intent.
        topicId = getIntent().getStringExtra("topicId");

        // A missing or empty planId extra is sent as "0".
        mPPTPresenter.loadPic(topicId, LocalData.getUserUnionId(), TextUtils.isEmpty(getIntent().getStringExtra("planId")) ? "0" : getIntent().getStringExtra("planId"));

        baseTopBar.setLeftText(getString(R.string.back));
        //设置监听器
        baseTopBar.setOnMyTopBarListener(this);

        // Teachers get no more button and no add item, so the action menu cannot be opened from
        // btn_more.
        if(LocalData.getIns().IsTeacher == 1){
            btn_more.setVisibility(View.GONE);
            text_add_topic.setVisibility(View.GONE);
        }

        //Dialog
        this.builder = new AlertDialog.Builder(this);
        this.builder.setIcon(R.drawable.ic_launcher);
        this.builder.setTitle("提示");
        this.builder.setMessage("确定取消预约吗？");
        // Only the positive button sends a request in onClick; the negative one only closes the
        // dialog.
        this.builder.setPositiveButton("确定", this);
        this.builder.setNegativeButton("取消", this);

        //初始化handler
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case 0:
                        //取消了预约
                        showToast("取消课程成功！");
                        btn_book.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        //错误信息
                        showToast(String.valueOf(msg.obj));
                        break;
                    case 2:
                        //不能加入课表
                        text_add_topic.setBackgroundResource(R.drawable.shape_more_inactive);
                        break;
                    case 3:
                        //加入课表成功
                        isAddTopic = 0;
                        isRemoveTopic = 1;
                        showToast(String.valueOf(msg.obj));
                        text_add_topic.setBackgroundResource(R.drawable.shape_more_inactive);
                        text_remove_topic.setBackgroundResource(R.drawable.shape_more_active);
                        addTopicMsg = "亲， 这节课已经在课表中了！";
                        break;
                    case 5:
                        //移除课表成功
                        isAddTopic = 1;
                        isRemoveTopic = 0;
                        showToast(String.valueOf(msg.obj));
                        text_add_topic.setBackgroundResource(R.drawable.shape_more_active);
                        text_remove_topic.setBackgroundResource(R.drawable.shape_more_inactive);
                        break;
                    case 10:
                        //箭头闪烁：隐藏
                        if(playTime++ < 4 && ActivityCollector.isActivityExist(PPTActivity.class)){
                            img_left_slide.setVisibility(View.INVISIBLE);
                            img_right_slide.setVisibility(View.INVISIBLE);

                            // 700 ms hidden, then 700 ms shown: one blink every 1400 ms.
                            mHandler.sendEmptyMessageDelayed(11, 700);
                        }

                        break;
                    case 11:
                        //箭头闪烁：显示
                        if(playTime < 4 && ActivityCollector.isActivityExist(PPTActivity.class)){
                            img_left_slide.setVisibility(View.VISIBLE);
                            img_right_slide.setVisibility(View.VISIBLE);
                            mHandler.sendEmptyMessageDelayed(10, 700);
                        }

                        break;
                }
            }
        };

        // First hide comes 1 s after initView, so the arrows show for that second first.
        mHandler.sendEmptyMessageDelayed(10, 1000);

    }

    @Override
    public void initPresenter() {
        mPPTPresenter = new PPTPresenter(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void loadPicSuccess(PicData data) {
        // Example: getDisplyBook() is 2 and IsTeacher is 0, so hasBook is 1. For a teacher it is
        // always 0.
        hasBook = (data.getDisplyBook() > 0 && LocalData.getIns().IsTeacher == 0) ? 1 : 0;
        isRemoveTopic = data.getIsRemoveTopic();

        //是否由预约
        if(hasBook > 0){
            btn_book.setVisibility(View.VISIBLE);
            //是否可以取消预约
            if(data.getIsCancel() == 1){
                btn_book.setVisibility(View.VISIBLE);
                btn_book.setBackgroundResource(R.drawable.btn_cancel_book);
                isCancle = 1;
                timeId = data.getTimeId();
            }
        }

        // Only switches the remove item to active; a 0 leaves its layout background.
        if(isRemoveTopic == 1){
            text_remove_topic.setBackgroundResource(R.drawable.shape_more_active);
        }


        List<String> datas = data.getPPTList();
        // A new page list is built on every call, while the adapter is created only on the first
        // call.
        mViewList = new ArrayList<View>();

        // One inflated view_pic page per URL, each filled by Glide; an empty list gives a pager
        // with no pages.
        for(int i = 0; i < datas.size(); i++){
            View viewPic = LayoutInflater.from(this).inflate(R.layout.view_pic, null);
            ImageView imageView = (ImageView) viewPic.findViewById(R.id.image);

            Glide.with(this).load(datas.get(i)).into(imageView);
            mViewList.add(viewPic);

        }

        if(mAdapter == null){
            mAdapter = new PicAdapter(mViewList);

            mViewpager.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }

        //录屏回看
        if(TextUtils.isEmpty(data.getRecordFile())){
            hasRecord = 0;
            text_view_record.setBackgroundResource(R.drawable.shape_more_inactive);
        }else{
            stuUnionId = data.getStuUnionId();
            hasRecord = 1;
        }

        eTopicId = data.getETopicId();
        preVideo = data.getPreVideo();
        isVertical = data.getVideoIsVertical();
        //查看复习题
        if(eTopicId == 0 && TextUtils.isEmpty(preVideo)){
            text_view_topic.setBackgroundResource(R.drawable.shape_more_inactive);
        }

        ////////////////////////判断是否可以加入课表/////////////////////////////////////////
        RequestBody formBody = new FormBody.Builder()
                .add("unionId", LocalData.getUserUnionId())
                .add("topicId", topicId)
                .build();

        // ErrCode 0 sets isAddTopic to 1 straight from the callback. Any other code stores the
        // server Msg and sends code 2 to grey the add item. Until the reply arrives, isAddTopic
        // stays 0, so an add tap only toasts addTopicMsg.
        HttpUtil.post("https://api.example/topic/CanAddTopic", formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.obj = e.getMessage();
                message.what = 1;
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject responseData = new JSONObject(response.body().string());

                    if (responseData.optInt("ErrCode") == 0) {
                        //可以加入课表
                        isAddTopic = 1;
                    } else {
                        //不可以加入课表
                        isAddTopic = 0;
                        addTopicMsg = responseData.optString("Msg");
                        //给出原因
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // Read or JSON errors are reported as a code 1 toast, the same way as network
                    // failures.
                    mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
                }
            }
        });
        ////////////////////////判断是否可以加入课表/////////////////////////////////////////


    }

    @OnClick({R.id.btn_more, R.id.btn_book, R.id.text_view_topic, R.id.text_view_record, R.id.text_add_topic, R.id.text_remove_topic})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_more:
                // Toggles the action menu between shown and gone.
                if(layout_more.getVisibility() == View.VISIBLE){
                    layout_more.setVisibility(View.GONE);
                }else{
                    layout_more.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_book:
                //预约
                if(hasBook > 0){
                    //是否可以取消预约
                    if(isCancle == 1){
                        builder.show();
                    }else{
                        Intent intent = new Intent(PPTActivity.this, WebActivity.class);
                        intent.putExtra("Url", "https://api.example/cour_time_sel_stu.html?unionId=" + LocalData.getUserUnionId() + "&topicId=" + getIntent().getStringExtra("topicId"));
                        startActivity(intent);
                    }

                }
                break;
            case R.id.text_view_topic:
                //查看复习题
                if(!TextUtils.isEmpty(preVideo)){
                    Intent intent = new Intent(PPTActivity.this, VideoShowActivity.class);
                    intent.putExtra("videoUrl", preVideo);
                    intent.putExtra("IsVertical", isVertical);
                    startActivity(intent);
                }else if(eTopicId > 0){
                    Intent intent = new Intent(PPTActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://api.example/homeworkDetail.html?unionId=" + LocalData.getUserUnionId() + "&topicId=" + eTopicId);
                    startActivity(intent);
                }else{
                    showToast(getString(R.string.no_topic_alert));
                }

                break;
            case R.id.text_add_topic:
                //加入课表
                if(isAddTopic > 0){
                    RequestBody formBody = new FormBody.Builder()
                            .add("unionId", LocalData.getUserUnionId())
                            .add("topicId", topicId)
                            .build();

                    HttpUtil.post("https://api.example/topic/getAddTopic", formBody, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message message = new Message();
                            message.obj = e.getMessage();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject responseData = new JSONObject(response.body().string());
                                Message message = new Message();
                                message.obj = responseData.optString("Msg");
                                // Message 3 updates the flags and buttons to "added" with the
                                // Msg that came back; a refusal only shows its Msg (message 1).
                                message.what = responseData.optInt("ErrCode") == 0 ? 3 : 1;
                                mHandler.sendMessage(message);
                            } catch (Exception e) {
                                mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
                            }
                        }
                    });


                }else{
                    Logger.e("================" + addTopicMsg);
                    showToast(addTopicMsg);
                }
                break;
            case R.id.text_remove_topic:
                //移除课表
                if(isRemoveTopic == 1){
                    RequestBody formBody = new FormBody.Builder()
                            .add("unionId", LocalData.getUserUnionId())
                            .add("topicId", topicId)
                            .build();

                    HttpUtil.post("https://api.example/topic/removeTopic", formBody, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message message = new Message();
                            message.obj = e.getMessage();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject responseData = new JSONObject(response.body().string());
                                Message message = new Message();
                                message.obj = responseData.optString("Msg");
                                message.what = responseData.optInt("ErrCode") == 0 ? 5 : 1;
                                mHandler.sendMessage(message);
                            } catch (Exception e) {
                                mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
                            }
                        }
                    });
                }else{
                    // The refusal text is picked in order. Example: isAddTopic 0 and hasBook 1
                    // gives the already-booked message; with both 0, the topic is treated as
                    // ended.
                    if(isAddTopic > 0){
                        showToast("这节课不在课表中，无法删除哦~");
                    }else if(hasBook > 0){
                        showToast("这节课您已经预约了老师，无法删除哦~");
                    }else{
                        showToast("这节课已经结束，无法删除哦~");
                    }

                }
                break;
            case R.id.text_view_record:
                //查看录屏回看
                if(hasRecord > 0){
                    Intent intent = new Intent(PPTActivity.this, LiveRecordActivity.class);
                    intent.putExtra("topicId", getIntent().getStringExtra("topicId"));
                    // An empty string is sent when no record file set stuUnionId.
                    intent.putExtra("stuUnionId", TextUtils.isEmpty(stuUnionId) ? "" : stuUnionId);
                    startActivity(intent);
                }else{
                    showToast(getString(R.string.no_record_alert));
                }
                break;
        }
    }

    /**
     * Of the top-bar callbacks, only the back action does anything; it closes the activity.
     */
    @Override
    public void onLeftClick() {

    }

    @Override
    public void OnLeftClick_Back() {
        finish();
    }

    @Override
    public void onRightClick(View v) {

    }

    @Override
    public void onCenterClick(View v) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button does anything; it sends the stored timeId to cancel the
        // booking.
        switch (i){
            case DialogInterface.BUTTON_POSITIVE:
                ////////////////////////////////提交取消课程////////////////////////////
                RequestBody formBody = new FormBody.Builder()
                        .add("unionId", LocalData.getUserUnionId())
                        .add("timeId", String.valueOf(timeId))
                        .build();

                HttpUtil.post("https://api.example/book/StudentCancelCourse", formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.obj = e.getMessage();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject responseData = new JSONObject(response.body().string());
                            Message message = new Message();

                            // Code 0 hides btn_book with a success toast; a failure shows the
                            // server Msg through code 1.
                            if (responseData.optInt("ErrCode") == 0) {
                                //取消成功
                                message.what = 0;
                                mHandler.sendMessage(message);
                            } else {
                                //取消失败
                                message.obj = responseData.optString("Msg");
                                message.what = 1;
                                mHandler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            mHandler.obtainMessage(1, e.getMessage()).sendToTarget();
                        }
                    }
                });
                ////////////////////////////////提交取消课程////////////////////////////
                break;
        }
    }
}
