/*
 * Declares the view, model and presenter roles for a login flow and a registration flow as nested
 * interfaces. Each model method has a presenter method with the same name and parameters. The
 * model returns an RxJava Observable, while the presenter returns nothing, so results reach the
 * screen only through the view callbacks, which extend IBaseView.
 */
package cn.com.en.main.login;

import cn.com.en.base.IBaseView;

import io.reactivex.Observable;

public interface AccountContract {

    interface LoginView extends IBaseView{
        void loginSuccess();
        void toRegist();
    }

    interface LoginModel{
        Observable<String> login(String username, String password);
        Observable<String> wechatLogin(String unionId, String userName, String userHeadImg);
    }

    interface LoginPresenter{
        void login(String username, String password);
        void wechatLogin(String unionId, String userName, String userHeadImg);
    }

    interface RegistView extends IBaseView{
        void RegistSuccess();
        void showTimeCount();
    }

    interface RegistModel{
        Observable<String> register(String countryNum, String phone, String password);

        /**
         * The verification-code calls emit an Integer, unlike register and login, which emit a
         * String.
         */
        Observable<Integer> submitVerificationCode(String countryCode, String phone, String code);

        Observable<Integer> getVerificationCode(String countryCode, String phone);
    }

    interface RegistPresenter{
        void register(String countryNum, String phone, String password);

        void submitVerificationCode(String countryCode, String phone, String code);

        void getVerificationCode(String countryCode, String phone);
    }
}
