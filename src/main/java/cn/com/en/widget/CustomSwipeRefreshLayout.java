/*
 * Lets a SwipeRefreshLayout hand its can-the-child-scroll-up decision to a callback set after
 * construction. While a callback is set, only its answer counts; with none, or after null is set,
 * the base layout's own check runs.
 */
package cn.com.en.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that asks a callback whether its child can scroll up (a WebView inside does
 * not answer that itself).
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    private CanChildScrollUpCallback mCanChildScrollUpCallback;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        mCanChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mCanChildScrollUpCallback != null) {
            // True makes the layout treat a pull as scrolling the child, so no refresh starts.
            return mCanChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
