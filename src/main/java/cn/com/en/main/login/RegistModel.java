/*
 * Builds the registration Observables: register posts a signed form through LoginModel.post, and
 * the two SMS methods hand an SMSSDK call to sms, which turns the SDK's callback into an emission
 * of the event id. Nothing runs until subscription, and each SMS Observable emits at most one
 * value before it completes.
 */
package cn.com.en.main.login;

import cn.com.en.utils.StringUtil;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import okhttp3.FormBody;

/**
 * SMS code through SMSSDK and account creation at user/register.
 */
public class RegistModel implements AccountContract.RegistModel {

    /**
     * Arguments in the order RegistPresenter passes them: country code, phone, password.
     */
    @Override
    public Observable<String> register(String countryNum, String phone, String password) {
        // The sign is built from phone and password only; countryNum goes in the form but not in
        // the sign.
        return LoginModel.post("user/register", new FormBody.Builder()
                .add("countryNum", countryNum)
                .add("phone", phone)
                .add("password", password)
                .add("sign", StringUtil.loginMD5(phone, password))
                .build());
    }

    @Override
    public Observable<Integer> submitVerificationCode(final String countryCode, final String phone, final String code) {
        // On success the Observable emits SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE itself, not the
        // code.
        return sms(SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE, new Runnable() {
            @Override
            public void run() {
                SMSSDK.submitVerificationCode(countryCode, phone, code);
            }
        });
    }

    @Override
    public Observable<Integer> getVerificationCode(final String countryCode, final String phone) {
        return sms(SMSSDK.EVENT_GET_VERIFICATION_CODE, new Runnable() {
            @Override
            public void run() {
                SMSSDK.getVerificationCode(countryCode, phone);
            }
        });
    }

    /**
     * Runs the SMS call and emits the event once when the SDK reports it complete. A failure
     * emits nothing: the screen's own EventHandler shows it, and the presenter still completes.
     */
    static Observable<Integer> sms(final int event, final Runnable call) {
        // Each subscription registers its own handler and makes its own SDK call, so subscribing
        // twice sends the request twice.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // A one-element array, because the anonymous handler can only capture a final
                // local but must still set the flag.
                final boolean[] done = {false};
                EventHandler handler = new EventHandler() {
                    @Override
                    public void afterEvent(int e, int result, Object data) {
                        // Events with another id, an incomplete result or Throwable data are
                        // ignored.
                        if (e == event && result == SMSSDK.RESULT_COMPLETE && !(data instanceof Throwable)) {
                            done[0] = true;
                        }
                    }
                };
                SMSSDK.registerEventHandler(handler);
                // The finally unregisters the handler even when the call throws; Observable.create
                // then passes that exception to the subscriber as an error.
                try {
                    call.run();
                } finally {
                    SMSSDK.unregisterEventHandler(handler);
                }
                // The flag is read only after call.run() has returned and the handler is
                // unregistered, so only a report that arrived during the call counts.
                if (done[0]) {
                    emitter.onNext(event);
                }
                emitter.onComplete();
            }
        });
    }
}
