/*
 * Builds the Observables for binding a phone number to an account. bindPhone and the registration
 * check are HTTP calls through LoginModel, and the SMS steps delegate to RegistModel, so all of
 * them share its subscribe-time behaviour.
 */
package cn.com.en.main.other;

import cn.com.en.config.GlobalConfig;
import cn.com.en.main.login.LoginModel;
import cn.com.en.main.login.RegistModel;
import cn.com.en.utils.StringUtil;

import io.reactivex.Observable;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Binds a phone number to the signed-in account; SMS codes as in RegistModel.
 */
public class BindPhoneModel implements AccountContract.BindPhoneModel {

    @Override
    public Observable<String> register(String countryNum, String phone, String unionId) {
        // The sign combines phone and unionId; countryNum is sent unsigned.
        return LoginModel.post("user/bindPhone", new FormBody.Builder()
                .add("countryNum", countryNum)
                .add("phone", phone)
                .add("unionId", unionId)
                .add("sign", StringUtil.loginMD5(phone, unionId))
                .build());
    }

    /**
     * Asks, as ForgetPwdActivity does, whether the number is registered: Msg "0" means free.
     */
    @Override
    public Observable<String> checkNumber(String countryNum, String phone) {
        // A GET with the phone as a query parameter; countryNum is not sent.
        return LoginModel.call(new Request.Builder().url(HttpUrl.get(GlobalConfig.API_URL + "user/hasPhoneRegister")
                .newBuilder().addQueryParameter("phone", phone).build()).build());
    }

    @Override
    public Observable<Integer> getVerificationCode(String countryNum, String phone) {
        // A fresh RegistModel per call; it keeps no fields, so nothing is lost.
        return new RegistModel().getVerificationCode(countryNum, phone);
    }

    @Override
    public Observable<Integer> submitVerificationCode(String countryNum, String phone, String code) {
        return new RegistModel().submitVerificationCode(countryNum, phone, code);
    }
}
