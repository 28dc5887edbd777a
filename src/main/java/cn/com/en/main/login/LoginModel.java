package cn.com.en.main.login;

import cn.com.en.config.GlobalConfig;
import cn.com.en.utils.HttpUtil;
import cn.com.en.utils.StringUtil;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Account requests; each Observable makes its call synchronously and emits the reply body.
 */
public class LoginModel implements AccountContract.LoginModel {

    @Override
    public Observable<String> login(String phone, String password) {
        return post("user/login", new FormBody.Builder()
                .add("phone", phone)
                .add("password", password)
                .add("sign", StringUtil.loginMD5(phone, password))
                .build());
    }

    /**
     * Same form as LoginActivity posts for the sign-in platforms.
     */
    @Override
    public Observable<String> wechatLogin(String unionId, String userName, String userHeadImg) {
        return post("user/wechatLogin", new FormBody.Builder()
                .add("unionId", unionId)
                .add("userName", userName)
                .add("avatar", userHeadImg)
                .add("sign", StringUtil.loginMD5(unionId))
                .build());
    }

    /**
     * Posts the form to API_URL + path; the other models use it too.
     */
    public static Observable<String> post(String path, RequestBody body) {
        return call(new Request.Builder().url(GlobalConfig.API_URL + path).post(body).build());
    }

    /**
     * Makes the request when subscribed and emits the reply body.
     */
    public static Observable<String> call(final Request request) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return HttpUtil.getClient().newCall(request).execute().body().string();
            }
        });
    }
}
