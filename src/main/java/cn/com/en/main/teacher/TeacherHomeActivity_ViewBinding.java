/*
 * Uses ButterKnife to bind four views from a teacher home layout onto fields of a
 * TeacherHomeActivity, and nulls them again on unbind. The constructors look each view up by id
 * under a root view, and unbind may run only once.
 */
package cn.com.en.main.teacher;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.en.R;
import cn.com.en.widget.MyRoundHead;
import cn.com.en.widget.MyTopBar;

public class TeacherHomeActivity_ViewBinding implements Unbinder {
  private TeacherHomeActivity target;

  @UiThread
  public TeacherHomeActivity_ViewBinding(TeacherHomeActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TeacherHomeActivity_ViewBinding(TeacherHomeActivity target, View source) {
    this.target = target;

    // Throws if the id is absent or the view is not of the given class; the quoted string names
    // the field in that error.
    target.baseTopBar = Utils.findRequiredViewAsType(source, R.id.record_topbar, "field 'baseTopBar'", MyTopBar.class);
    target.img_teacher_head = Utils.findRequiredViewAsType(source, R.id.img_teacher_head, "field 'img_teacher_head'", MyRoundHead.class);
    target.img_teacher_line = Utils.findRequiredViewAsType(source, R.id.img_teacher_line, "field 'img_teacher_line'", ImageView.class);
    target.img_upload_video = Utils.findRequiredViewAsType(source, R.id.img_upload_video, "field 'img_upload_video'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TeacherHomeActivity target = this.target;
    // A second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.baseTopBar = null;
    target.img_teacher_head = null;
    target.img_teacher_line = null;
    target.img_upload_video = null;
  }
}
