/*
 * Validates the bind-phone input, runs each BindPhoneModel request and reports the outcome through
 * the AccountContract view. Each public method creates a fresh model, applies
 * RxSchedulersHelper.io_main and subscribes. On subscribe it adds the Disposable to mRxManager and
 * shows progress, and it hides progress on error or completion. checkNumber chains into
 * getVerificationCode when the number is not yet bound, and a value emitted by getVerificationCode
 * starts the view's countdown. register and checkNumber decode their String response with Gson
 * into ResponseData, where errCode 0 means success.
 */
package cn.com.en.main.other;

import cn.com.en.R;
import cn.com.en.base.BasePresenter;
import cn.com.en.entity.ResponseData;
import cn.com.en.network.RxSchedulersHelper;
import cn.com.en.utils.RegularVerify;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BindPhonePresenter extends BasePresenter implements AccountContract.BindPhonePresenter {
    /**
     * Receives every toast, progress and success callback, and supplies the Context used for
     * localized strings.
     */
    AccountContract.BindPhoneView mBindPhoneView;

    public BindPhonePresenter(AccountContract.BindPhoneView bindPhoneView) {
        this.mBindPhoneView = bindPhoneView;
    }

    @Override
    public void getVerificationCode(String countryNum, String phone) {
        // A true result from isEmpty ends the call; the tip text is passed to it together with the
        // view. These checks run again even when this method is reached from checkNumber, so a
        // direct call is guarded as well.
        if (isEmpty(phone, mBindPhoneView, mBindPhoneView.getContext().getString(R.string.phone_empty_tips)))
            return;
        if (!RegularVerify.isPhoneNum(phone)) {
            mBindPhoneView.showToast(mBindPhoneView.getContext().getString(R.string.phone_wrong_tips));
            return;
        }

        BindPhoneModel model = new BindPhoneModel();
        model.getVerificationCode(countryNum, phone)
                .compose(RxSchedulersHelper.io_main())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        // Stored in mRxManager from BasePresenter, so the subscription is held
                        // alongside the presenter's others.
                        mRxManager.add(d);
                        mBindPhoneView.showProgress(false);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Integer code) {
                        // Any emitted value starts the countdown; the Integer itself is not
                        // examined.
                        mBindPhoneView.showTimeCount();
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        // The raw exception message is shown. Progress is hidden here as well as
                        // in onComplete because an Rx stream ends with one or the other, never
                        // both.
                        mBindPhoneView.showToast(e.getMessage());
                        mBindPhoneView.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mBindPhoneView.hideProgress();
                    }
                });
    }

    @Override
    public void submitVerificationCode(String countryNum, String phone, String code) {
        // Only the code is validated here; the phone and prefix are passed on as given.
        if (isEmpty(code, mBindPhoneView, "验证码不能为空"))
            return;

        BindPhoneModel model = new BindPhoneModel();
        model.submitVerificationCode(countryNum, phone, code)
                .compose(RxSchedulersHelper.io_main())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        mRxManager.add(d);
                        mBindPhoneView.showProgress(false);
                    }

                    // Emitted values are ignored. Registration starts in the activity when the SMS
                    // SDK reports a completed submit, not from this stream.
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Integer code) {
                    }


                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        mBindPhoneView.showToast(e.getMessage());
                        mBindPhoneView.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mBindPhoneView.hideProgress();
                    }
                });

    }

    @Override
    public void register(String countryNum, String phone, String unionId) {
        // Same checks as checkNumber, using inline Chinese messages rather than string resources.
        if (isEmpty(phone, mBindPhoneView, "手机号不能为空"))
            return;
        if (!RegularVerify.isPhoneNum(phone)) {
            mBindPhoneView.showToast("请输入正确的手机号");
            return;
        }
        BindPhoneModel model = new BindPhoneModel();
        model.register(countryNum, phone, unionId)
                .compose(RxSchedulersHelper.io_main())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        mRxManager.add(d);
                        mBindPhoneView.showProgress(false);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String result) {
                        // The response string is parsed into ResponseData. errCode 0 ends the flow
                        // through RegistSuccess; any other code shows the response's msg.
                        ResponseData responseData = new Gson().fromJson(result, new TypeToken<ResponseData>() {
                        }.getType());
                        if (responseData.getErrCode() == 0) {
                            mBindPhoneView.RegistSuccess();
                        } else {
                            mBindPhoneView.showToast(responseData.getMsg());
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        mBindPhoneView.showToast(e.getMessage());
                        mBindPhoneView.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mBindPhoneView.hideProgress();
                    }
                });
    }

    @Override
    public void checkNumber(String countryNum, String phone) {
        if (isEmpty(phone, mBindPhoneView, "手机号不能为空"))
            return;
        if (!RegularVerify.isPhoneNum(phone)) {
            mBindPhoneView.showToast("请输入正确的手机号");
            return;
        }
        BindPhoneModel model = new BindPhoneModel();
        model.checkNumber(countryNum, phone)
                .compose(RxSchedulersHelper.io_main())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        mRxManager.add(d);
                        mBindPhoneView.showProgress(false);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String result) {
                        ResponseData responseData = new Gson().fromJson(result, new TypeToken<ResponseData>() {
                        }.getType());
                        // errCode 0 means the lookup itself succeeded, and msg then carries the
                        // bound state, where only the string "0" means not yet bound. E.g. errCode
                        // 0 with msg "0" requests a code, errCode 0 with msg "1" shows the
                        // already-bound toast, and errCode 2 shows msg.
                        if (responseData.getErrCode() == 0) {
                            if (!responseData.getMsg().equals("0")) {
                                mBindPhoneView.showToast("该手机号已被绑定！");
                            } else {
                                // Starts a second request with its own subscription and progress,
                                // re-running the phone checks before asking for the code.
                                getVerificationCode(countryNum, phone);
                            }
                        } else {
                            mBindPhoneView.showToast(responseData.getMsg());
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        mBindPhoneView.showToast(e.getMessage());
                        mBindPhoneView.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mBindPhoneView.hideProgress();
                    }
                });
    }
}
