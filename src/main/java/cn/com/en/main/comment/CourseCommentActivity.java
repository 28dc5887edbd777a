/*
 * Rating screen that takes three star marks and optional text, checks them, and posts them with
 * the stored user union id and the intent's topicId. During view setup, spans restyle three
 * description labels, a text watcher warns once the text reaches 300 characters, and a Handler
 * turns results into toasts and closes the screen on success. The submit click reaches
 * commitComment through the generated binding.
 */
package cn.com.en.main.comment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.com.en.R;
import cn.com.en.base.BaseActivity;
import cn.com.en.config.GlobalConfig;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.LocalData;
import cn.com.en.widget.StarBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CourseCommentActivity extends BaseActivity {
    @BindView(R.id.comment_content)
    EditText comment_content;
    @BindView(R.id.comment_starBar1)
    StarBar comment_starBar1;
    @BindView(R.id.comment_starBar2)
    StarBar comment_starBar2;
    @BindView(R.id.comment_starBar3)
    StarBar comment_starBar3;
    @BindView(R.id.comment_submit)
    TextView comment_submit;
    @BindView(R.id.comment_desc_1)
    TextView comment_desc_1;
    @BindView(R.id.comment_desc_2)
    TextView comment_desc_2;
    @BindView(R.id.comment_desc_3)
    TextView comment_desc_3;

    /**
     * Created in initView; messages 1 and 2, sent from the upload callback and the watcher, are
     * handled on the thread that created it.
     */
    Handler mHandler;

    @Override
    public void initContentView() {
        // Pan mode moves the window instead of resizing it when the keyboard opens, so the layout
        // keeps its size while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_course_comment);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Characters 0 to 8 get the normal style, 8 to 12 the highlighted style and 12 to the end
        // normal again, so the label text from the layout must be at least 12 characters or
        // setSpan throws.
        String descStr_1 = comment_desc_1.getText().toString();
        SpannableString spanString_1 = new SpannableString(descStr_1);        // SpannableString对象
        TextAppearanceSpan textSpan_1 = new TextAppearanceSpan(this, R.style.comment_normal_text);
        spanString_1.setSpan(textSpan_1, 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_12 = new TextAppearanceSpan(this, R.style.comment_importent_text);    // 设置指定位置textview的样式
        spanString_1.setSpan(textSpan_12, 8, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_13 = new TextAppearanceSpan(this, R.style.comment_normal_text);    // 设置指定位置textview的样式
        spanString_1.setSpan(textSpan_13, 12, descStr_1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        comment_desc_1.setText(spanString_1);

        String descStr_2 = comment_desc_2.getText().toString();
        SpannableString spanString_2 = new SpannableString(descStr_2);        // SpannableString对象
        TextAppearanceSpan textSpan_2 = new TextAppearanceSpan(this, R.style.comment_normal_text);
        spanString_2.setSpan(textSpan_2, 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_22 = new TextAppearanceSpan(this, R.style.comment_importent_text);    // 设置指定位置textview的样式
        spanString_2.setSpan(textSpan_22, 8, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_23 = new TextAppearanceSpan(this, R.style.comment_normal_text);    // 设置指定位置textview的样式
        spanString_2.setSpan(textSpan_23, 12, descStr_2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        comment_desc_2.setText(spanString_2);

        // The third label uses wider bounds, 0 to 11, 11 to 15 and 15 to the end, so its text
        // needs at least 15 characters.
        String descStr_3 = comment_desc_3.getText().toString();
        SpannableString spanString_3 = new SpannableString(descStr_3);        // SpannableString对象
        TextAppearanceSpan textSpan_3 = new TextAppearanceSpan(this, R.style.comment_normal_text);
        spanString_3.setSpan(textSpan_3, 0, 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_32 = new TextAppearanceSpan(this, R.style.comment_importent_text);    // 设置指定位置textview的样式
        spanString_3.setSpan(textSpan_32, 11, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan textSpan_33 = new TextAppearanceSpan(this, R.style.comment_normal_text);    // 设置指定位置textview的样式
        spanString_3.setSpan(textSpan_33, 15, descStr_3.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        comment_desc_3.setText(spanString_3);

        // Message 1 means the upload succeeded, so it toasts and finishes the activity; message 2
        // is the length warning.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        showToast("评分成功");
                        finish();
                        break;
                    case 2:
                        showToast("抱歉，您输入的字数超过最大限制！");
                        break;
                }
            }
        };

        comment_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check runs after every edit, so each change at or past 300 characters shows
                // the warning again; the text itself is not cut.
                if (comment_content.getText().length() >= 300) {
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    @Override
    public void initPresenter() {

    }

    @OnClick(R.id.comment_submit)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.comment_submit:
                commitComment();
                break;
        }
    }

    /**
     * Reads the three marks and the text, then either shows one validation toast or sends the
     * form.
     */
    public void commitComment(){
        final int p1 = comment_starBar1.getIntStarMark();
        final int p2 = comment_starBar2.getIntStarMark();
        final int p3 = comment_starBar3.getIntStarMark();
        final String content = comment_content.getText().toString();

        // The product is zero when any mark is zero, e.g. 5, 4 and 0 give 0, so the user is asked
        // to finish scoring.
        if(p1 * p2 * p3 == 0){
            showToast("请完成打分！");
        } else if (((p1 < 3 || p2 < 3 || p3 < 3) && TextUtils.isEmpty(content))) {
            showToast("请说明非好评理由！");
        } else {
            // topicId comes from the launching intent's string extra.
            RequestBody formBody = new FormBody.Builder()
                    .add("unionId", LocalData.getUserUnionId())
                    .add("topicId", getIntent().getStringExtra("topicId"))
                    .add("point1", String.valueOf(p1))
                    .add("point2", String.valueOf(p2))
                    .add("point3", String.valueOf(p3))
                    .add("content", content)
                    .build();

            HttpUtil.post(GlobalConfig.API_URL + "topic/addLiveComment", formBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showToast("评分失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 提交评分回调
                    String body = response.body().string();
                    // The body can be read only once, so it is kept in a local before parsing.
                    try {
                        // optInt returns 0 when ErrCode is missing, so a successful HTTP reply
                        // without that key also counts as success and closes the screen.
                        if (response.isSuccessful() && new JSONObject(body).optInt("ErrCode") == 0) {
                            mHandler.sendEmptyMessage(1);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached on a non-2xx status, a nonzero ErrCode or a body that is not JSON.
                    showToast("评分失败");
                }
            });
        }

    }
}
