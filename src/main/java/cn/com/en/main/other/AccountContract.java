/*
 * Declares the view, presenter and model contracts for binding a phone number to an account. The
 * view is told when binding succeeds and when to start a resend countdown. Presenter and model
 * methods take the same country-prefix and phone arguments, and the model answers each call with
 * an Observable.
 */
package cn.com.en.main.other;

import cn.com.en.base.IBaseView;

import io.reactivex.Observable;

public interface AccountContract {
    interface BindPhoneView extends IBaseView {

        void RegistSuccess();

        void showTimeCount();
    }

    interface BindPhonePresenter {
        void register(String countryNum, String phone, String unionId);

        void checkNumber(String countryNum, String phone);

        void getVerificationCode(String countryNum, String phone);

        void submitVerificationCode(String countryNum, String phone, String code);
    }

    interface BindPhoneModel {
        Observable<String> register(String countryNum, String phone, String unionId);

        Observable<String> checkNumber(String countryNum, String phone);

        Observable<Integer> getVerificationCode(String countryNum, String phone);

        Observable<Integer> submitVerificationCode(String countryNum, String phone, String code);
    }

}
