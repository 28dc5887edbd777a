/*
 * View contract that presenters call for context, toasts, a progress dialog with optional cancel
 * flag and text, and closing.
 */
package cn.com.en.base;

import android.content.Context;

public interface IBaseView {
    Context getContext();

    void showToast(String message);

    void showToast(int stringId);

    void showProgress();

    void showProgress(String msg); //自定义弹框文字提示

    void showProgress(boolean cancelable);

    void showProgress(boolean cancelable, String msg);

    void hideProgress();

    void close();  //自定义错误关闭公共接口
}
