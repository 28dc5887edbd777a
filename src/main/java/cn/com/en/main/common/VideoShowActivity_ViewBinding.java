/*
 * Wires the video screen's views into the fields of a VideoShowActivity and later clears them
 * again, using ButterKnife's Unbinder contract. A constructor looks up ten views by resource id
 * under a root view and assigns each to the matching activity field. unbind() reverses this
 * exactly once, nulling the same fields.
 */
package cn.com.en.main.common;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.en.R;
import cn.com.en.widget.CustomVideoView;

public class VideoShowActivity_ViewBinding implements Unbinder {
  private VideoShowActivity target;

  @UiThread
  public VideoShowActivity_ViewBinding(VideoShowActivity target) {
    // Using the window's decor view as the root lets the lookups search the activity's entire view
    // tree.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoShowActivity_ViewBinding(VideoShowActivity target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view has another type; the quoted
    // string names the field in that error.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.main_video, "field 'videoView'", CustomVideoView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.act_testmovie_videolayout, "field 'videoLayout'", RelativeLayout.class);
    target.controllerLayout = Utils.findRequiredViewAsType(source, R.id.main_controller_liner, "field 'controllerLayout'", LinearLayout.class);
    target.play_seek = Utils.findRequiredViewAsType(source, R.id.main_play_seek, "field 'play_seek'", SeekBar.class);
    target.volume_seek = Utils.findRequiredViewAsType(source, R.id.main_volume_seek, "field 'volume_seek'", SeekBar.class);
    target.play_controller_image = Utils.findRequiredViewAsType(source, R.id.play_pasue_image, "field 'play_controller_image'", ImageView.class);
    target.screen_image = Utils.findRequiredViewAsType(source, R.id.main_screen_image, "field 'screen_image'", ImageView.class);
    target.volume_Image = Utils.findRequiredViewAsType(source, R.id.act_testmovies_volume_image, "field 'volume_Image'", ImageView.class);
    target.current_time_tv = Utils.findRequiredViewAsType(source, R.id.main_current_time, "field 'current_time_tv'", TextView.class);
    target.totally_time_tv = Utils.findRequiredViewAsType(source, R.id.main_totally_time, "field 'totally_time_tv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoShowActivity target = this.target;
    // A second unbind() fails here because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first marks this binding as used, so any later unbind() call takes the throw
    // above.
    this.target = null;

    // Dropping these references lets the views be collected after the activity is done with them.
    target.videoView = null;
    target.videoLayout = null;
    target.controllerLayout = null;
    target.play_seek = null;
    target.volume_seek = null;
    target.play_controller_image = null;
    target.screen_image = null;
    target.volume_Image = null;
    target.current_time_tv = null;
    target.totally_time_tv = null;
  }
}
