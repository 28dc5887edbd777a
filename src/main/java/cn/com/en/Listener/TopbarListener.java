/*
 * Callback contract for a top bar's left, right, center and back-left clicks.
 */
package cn.com.en.Listener;

import android.view.View;

public interface TopbarListener {
    void onLeftClick();

    void onRightClick(View view);

    void OnLeftClick_Back();

    void onCenterClick(View view);
}
