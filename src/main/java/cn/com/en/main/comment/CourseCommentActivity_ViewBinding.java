/*
 * Binds the rating screen's views by id onto the activity's fields and wires clicks on the submit
 * view to onViewClicked, then undoes all of it in unbind. The one-argument constructor looks views
 * up under the window's decor view. Unbind must be called only once, and after it the fields are
 * null.
 */
package cn.com.en.main.comment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.com.en.R;
import cn.com.en.widget.StarBar;

public class CourseCommentActivity_ViewBinding implements Unbinder {
  private CourseCommentActivity target;

  /**
   * Kept so unbind can detach the click listener set on it.
   */
  private View commentSubmitView;

  @UiThread
  public CourseCommentActivity_ViewBinding(CourseCommentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CourseCommentActivity_ViewBinding(final CourseCommentActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field if the id is missing or the view has the
    // wrong type.
    target.comment_content = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'comment_content'", EditText.class);
    target.comment_starBar1 = Utils.findRequiredViewAsType(source, R.id.comment_starBar1, "field 'comment_starBar1'", StarBar.class);
    target.comment_starBar2 = Utils.findRequiredViewAsType(source, R.id.comment_starBar2, "field 'comment_starBar2'", StarBar.class);
    target.comment_starBar3 = Utils.findRequiredViewAsType(source, R.id.comment_starBar3, "field 'comment_starBar3'", StarBar.class);
    // Submit is found once and then cast, since the same view serves both the field and the click
    // listener.
    view = Utils.findRequiredView(source, R.id.comment_submit, "field 'comment_submit' and method 'onViewClicked'");
    target.comment_submit = Utils.castView(view, R.id.comment_submit, "field 'comment_submit'", TextView.class);
    commentSubmitView = view;
    // The debouncing listener drops rapid repeat clicks before forwarding to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.comment_desc_1 = Utils.findRequiredViewAsType(source, R.id.comment_desc_1, "field 'comment_desc_1'", TextView.class);
    target.comment_desc_2 = Utils.findRequiredViewAsType(source, R.id.comment_desc_2, "field 'comment_desc_2'", TextView.class);
    target.comment_desc_3 = Utils.findRequiredViewAsType(source, R.id.comment_desc_3, "field 'comment_desc_3'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CourseCommentActivity target = this.target;
    // Clearing target first makes a second call fail here instead of touching fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.comment_content = null;
    target.comment_starBar1 = null;
    target.comment_starBar2 = null;
    target.comment_starBar3 = null;
    target.comment_submit = null;
    target.comment_desc_1 = null;
    target.comment_desc_2 = null;
    target.comment_desc_3 = null;

    commentSubmitView.setOnClickListener(null);
    commentSubmitView = null;
  }
}
