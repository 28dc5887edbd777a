/*
 * Declares an activity that only holds fields for a top bar, a round head view and two image
 * views, with no behavior yet.
 */
package cn.com.en.main.teacher;

import android.app.Activity;
import android.widget.ImageView;

import cn.com.en.widget.MyRoundHead;
import cn.com.en.widget.MyTopBar;

/**
 * 教师版首页
 */

public class TeacherHomeActivity extends Activity
{
    MyTopBar baseTopBar;
    MyRoundHead img_teacher_head;
    ImageView img_teacher_line;
    ImageView img_upload_video;
}
