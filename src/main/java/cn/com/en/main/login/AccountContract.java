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
        Observable<String> wechatLogin(String openId, String unionId, String nickname);
    }

    interface LoginPresenter{
        void login(String username, String password);
        void wechatLogin(String openId, String unionId, String nickname);
    }

    interface RegistView extends IBaseView{
        void RegistSuccess();
        void showTimeCount();
    }

    interface RegistModel{
        Observable<String> register(String username, String password, String code);

        Observable<Integer> submitVerificationCode(String countryCode, String phone, String code);

        Observable<Integer> getVerificationCode(String countryCode, String phone);
    }

    interface RegistPresenter{
        void register(String username, String password, String code);

        void submitVerificationCode(String countryCode, String phone, String code);

        void getVerificationCode(String countryCode, String phone);
    }
}
