/*
 * Validates the registration inputs and runs each account request from a new RegistModel.
 * RxSchedulersHelper.io_main moves the work to an IO thread and delivers results on the main
 * thread. Each subscription is added to mRxManager, shows progress on subscribe, and hides it on
 * error or completion; errors appear as a toast of their message. Results go back to the view: a
 * sent code starts its countdown and a registration response is parsed and saved. A submitted code
 * produces nothing here, because its success arrives through the activity's SMS event handler.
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

public class RegistPresenter extends BasePresenter implements AccountContract.RegistPresenter {
    AccountContract.RegistView mRegistView;

    public RegistPresenter(AccountContract.RegistView registView) {
        mRegistView = registView;
    }

    @Override
    public void getVerificationCode(String countryNum,String phone) {
        // isEmpty receives the view and a tip for an empty phone, and when it returns true no
        // request is made.
        if (isEmpty(phone, mRegistView, mRegistView.getContext().getString(R.string.phone_empty_tips)))
            return;
        //手机号码正则匹配
        if (!RegularVerify.isPhoneNum(phone)) {
            mRegistView.showToast(mRegistView.getContext().getString(R.string.phone_wrong_tips));
            return;
        }
        RegistModel model = new RegistModel();
        model.getVerificationCode(countryNum,phone).compose(RxSchedulersHelper.io_main()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mRxManager.add(d);
                mRegistView.showProgress(false);

            }

            @Override
            public void onNext(@NonNull Integer integer) {
                // Any emitted value starts the countdown, and the Integer itself is ignored.
                mRegistView.showTimeCount();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                mRegistView.showToast(e.getMessage());
                mRegistView.hideProgress();
            }

            @Override
            public void onComplete() {
                mRegistView.hideProgress();
            }
        });
    }
    @Override
    public void submitVerificationCode(String countryNum,String phone, String code) {
        // Only the code is checked here, and phone and countryNum are passed on as received.
        if (isEmpty(code, mRegistView, "验证码不能为空"))
            return;
        RegistModel model = new RegistModel();
        model.submitVerificationCode(countryNum,phone, code).compose(RxSchedulersHelper.io_main()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mRxManager.add(d);
                mRegistView.showProgress(false);

            }

            // Left empty because a verified code is reported by the SMS SDK to the activity, which
            // then calls register.
            @Override
            public void onNext(@NonNull Integer integer) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                mRegistView.showToast(e.getMessage());
                mRegistView.hideProgress();
            }

            @Override
            public void onComplete() {
                mRegistView.hideProgress();
            }
        });
    }


    @Override
    public void register(String countryNum,String phone, String password) {
        // Phone and password are checked for emptiness, and the phone pattern is checked again.
        // This call arrives from the activity's handler rather than straight from a user tap.
        if (isEmpty(phone, mRegistView, "手机号不能为空"))
            return;
        if (isEmpty(password, mRegistView, "密码不能为空"))
            return;
        //手机号码正则匹配
        if (!RegularVerify.isPhoneNum(phone)) {
            mRegistView.showToast("请输入正确的手机号");
            return;
        }
        RegistModel model = new RegistModel();
        model.register(countryNum,phone, password).compose(RxSchedulersHelper.io_main()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mRxManager.add(d);
                mRegistView.showProgress(false);

            }

            @Override
            public void onNext(@NonNull String result) {
                // The response string is parsed as UserInfoData. errCode 0 means success, and any
                // other value shows the response's msg as a toast.
                UserInfoData responseData = new Gson().fromJson(result,new TypeToken<UserInfoData>(){}.getType());
                if (responseData.getErrCode() == 0){
                    // The user info is saved and then reloaded into LocalData before the view
                    // leaves the screen.
                    LocalData.saveUserInfo(responseData,mRegistView.getContext());
                    LocalData.getIns().initUserInfo();
                    mRegistView.RegistSuccess();
                }else {
                    mRegistView.showToast(responseData.getMsg());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                mRegistView.showToast(e.getMessage());
                mRegistView.hideProgress();
            }

            @Override
            public void onComplete() {
                mRegistView.hideProgress();
            }
        });
    }


}
