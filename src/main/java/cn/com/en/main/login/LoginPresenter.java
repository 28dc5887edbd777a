/*
 * Validates phone-and-password or social login input, runs the matching LoginModel request and
 * turns the server's JSON reply into UserInfoData. On ErrCode 0 the user is stored through
 * LocalData and reloaded, and the view's loginSuccess is called. Otherwise the server's Msg is
 * shown as a toast. Each subscription is registered with mRxManager from BasePresenter and shows
 * progress when it starts, and onComplete or onError hides it.
 */
package cn.com.en.main.login;

import cn.com.en.R;
import cn.com.en.base.BasePresenter;
import cn.com.en.entity.UserInfoData;
import cn.com.en.network.RxSchedulersHelper;
import cn.com.en.utils.LocalData;
import cn.com.en.utils.RegularVerify;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class LoginPresenter extends BasePresenter implements AccountContract.LoginPresenter {

    /**
     * Supplies context strings, toasts, progress and navigation. It is held for the whole life of
     * the presenter.
     */
    AccountContract.LoginView mLoginView;

    public LoginPresenter(AccountContract.LoginView loginView) {
        this.mLoginView = loginView;
    }

    @Override
    public void login(String phone, String password) {
        // The checks run in order: phone empty, password empty, then phone format. The first
        // failure stops the request, and isEmpty is handed the tip text for that field.
        if (!isEmpty(phone, mLoginView, mLoginView.getContext().getString(R.string.phone_empty_tips))) {
            if (!isEmpty(password, mLoginView, mLoginView.getContext().getString(R.string.password_empty_tips))) {
                if (!RegularVerify.isPhoneNum(phone)) {
                    mLoginView.showToast(mLoginView.getContext().getString(R.string.phone_wrong_tips));
                    return;
                }
                //发送网络请求
                new LoginModel().login(phone, password)
                        .compose(RxSchedulersHelper.io_main())
                        .subscribe(new Observer<String>() {

                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                                // Registering the Disposable puts this request under mRxManager
                                // alongside the presenter's other subscriptions.
                                mRxManager.add(d);
                                mLoginView.showProgress(false);
                            }

                            @Override
                            public void onNext(@NonNull String s) {
                                // The whole response string is parsed into UserInfoData. An
                                // ErrCode other than 0 means failure, and its Msg is shown.
                                UserInfoData responseData = new Gson().fromJson(s, new TypeToken<UserInfoData>(){}.getType());
                                if (responseData.getErrCode() == 0) {
                                    //成功
                                    LocalData.saveUserInfo(responseData, mLoginView.getContext());
                                    //初始化数据
                                    LocalData.getIns().initUserInfo();
                                    mLoginView.loginSuccess();
                                } else {
                                    mLoginView.showToast(responseData.getMsg());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // RxJava ends a stream with either onError or onComplete, so
                                // progress is hidden in both.
                                mLoginView.showToast(e.getMessage());
                                mLoginView.hideProgress();
                            }

                            @Override
                            public void onComplete() {
                                mLoginView.hideProgress();
                            }
                        });
            }
        }
    }

    @Override
    public void wechatLogin(String unionId, String userName, String userHeadImg) {
        // Only the union id is required. The user name and head image go to the model as given.
        if (!isEmpty(unionId, mLoginView, "id不能为空")) {
            new LoginModel().wechatLogin(unionId, userName, userHeadImg)
                    .compose(RxSchedulersHelper.io_main())
                    .subscribe(new Observer<String>() {

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            mRxManager.add(d);
                            mLoginView.showProgress(false);
                        }

                        @Override
                        public void onNext(@NonNull String s) {
                            // Handled the same way as login: on success the user info is saved and
                            // reloaded before loginSuccess navigates away.
                            UserInfoData responseData = new Gson().fromJson(s, new TypeToken<UserInfoData>(){}.getType());
                            if (responseData.getErrCode() == 0) {
                                //成功
                                LocalData.saveUserInfo(responseData, mLoginView.getContext());
                                //初始化数据
                                LocalData.getIns().initUserInfo();
                                mLoginView.loginSuccess();
                            } else {
                                mLoginView.showToast(responseData.getMsg());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            mLoginView.showToast(e.getMessage());
                            mLoginView.hideProgress();
                        }

                        @Override
                        public void onComplete() {
                            mLoginView.hideProgress();
                        }
                    });
        }
    }

}
