/*
 * Base presenter that gives every subclass its own RxManager and a shared empty-input check that
 * reports through the view.
 */
package cn.com.en.base;

import android.text.TextUtils;

import cn.com.en.network.RxManager;

//实现父类中的逻辑方法, 就不用每个类都单独实现
public abstract class BasePresenter {
    public RxManager mRxManager = new RxManager();

    // 非空校验
    public boolean isEmpty(String verifData, IBaseView view, String showMessage) {

        // Null and empty strings both count as empty, so either shows the message and returns
        // true.
        if (TextUtils.isEmpty(verifData)) {
            view.showToast(showMessage);

            return true;
        }

        return false;
    }
}
