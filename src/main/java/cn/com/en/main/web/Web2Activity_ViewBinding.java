/*
 * Binds the activity's WebView, top bar and swipe layout by resource id onto the target's fields,
 * and unbind() clears them. The one-argument constructor looks them up in the window's decor view,
 * and a view that is missing or of the wrong type makes the lookup throw.
 */
package cn.com.en.main.web;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.en.R;
import cn.com.en.widget.CustomSwipeRefreshLayout;
import cn.com.en.widget.MyTopBar;

public class Web2Activity_ViewBinding implements Unbinder {
  private Web2Activity target;

  @UiThread
  public Web2Activity_ViewBinding(Web2Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Web2Activity_ViewBinding(Web2Activity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webView1, "field 'webView'", WebView.class);
    target.baseTopBar = Utils.findRequiredViewAsType(source, R.id.web_topbar, "field 'baseTopBar'", MyTopBar.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'refreshLayout'", CustomSwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Web2Activity target = this.target;
    // The target is nulled before the fields, so a second unbind() call throws instead of silently
    // clearing them again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.baseTopBar = null;
    target.refreshLayout = null;
  }
}
