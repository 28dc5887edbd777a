/*
 * Drives the account screens (register, forgotten password, reset while logged in, phone binding)
 * through Robolectric by typing into fields, clicking buttons and checking the toasts. It also
 * checks the SMS codes the test backend records for a phone and the user records stored on the
 * server. The private helpers turn the base class's queue of started intents and its code lookup
 * into blocking waits, so a step runs only after the asynchronous work it depends on has finished.
 * Most tests first provoke a refusal and assert nothing was recorded, then repeat with valid input
 * to check the success path.
 */
package cn.com.en.main.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.com.en.AppTest;
import cn.com.en.R;
import cn.com.en.main.other.BindPhoneActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.LocalData;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountFlowTest extends AppTest {
    /**
     * Only fills the field; the caller clicks whatever button should act on it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Takes started intents off the queue one by one until one targets cls, so intents for other
     * screens started meanwhile are consumed and dropped; the one-element array is how the lambda
     * hands its match back.
     */
    private Intent awaitStart(Class<?> cls) throws Exception {
        Intent[] got = new Intent[1];
        waitFor(() -> {
            Intent i = nextStarted();
            // Matched by fully qualified class name, so cls.getName() must equal the component's
            // class name exactly.
            if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
                got[0] = i;
            }
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * Waits until a code for this exact phone string has been recorded, then looks it up again to
     * return it.
     */
    private String awaitCode(String phone) throws Exception {
        waitFor(() -> smsCode(phone) != null);
        return smsCode(phone);
    }

    /**
     * Returns null when no record in "users" has that field value, which the refusal checks rely
     * on.
     */
    private JsonObject serverUser(String field, String value) throws Exception {
        return find("users", field, value);
    }

    /** Job 4: Login > register, country GB, code with countdown, wrong code refused, right code creates the account. */
    @Test
    public void registerFromLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btn_regist);
        // RegistActivity is started with the intent LoginActivity sent, so it sees the same extras
        // the real navigation passes.
        RegistActivity a = start(RegistActivity.class, awaitStart(RegistActivity.class));
        ((Spinner) a.findViewById(R.id.countryNum)).setSelection(2);
        // Spinner index 2 is expected to switch the prefix to "+44"; the wait covers the selection
        // callback arriving after setSelection returns.
        waitFor(() -> "+44".equals(text(a, R.id.text_phone_head)));

        type(a, R.id.et_phone, "7700900123");
        click(a, R.id.btn_get_code);
        // The button shows a countdown such as "118S"; the pattern accepts 110 to 129 followed by
        // S, which proves the countdown started near its top and was not just relabelled.
        waitFor(() -> text(a, R.id.btn_get_code).matches("1[12]\\dS"));
        assertEquals(a.getString(R.string.vcode_has_send), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.btn_get_code).isClickable());
        String code = awaitCode("7700900123");

        // Picks a code that cannot be the real one: a real "000000" is answered with "111111", any
        // other code with "000000".
        type(a, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        type(a, R.id.et_password, "secret1");
        click(a, R.id.btn_regist);
        waitForToast(a.getString(R.string.vcode_wrong));
        // The refused code must not have created the account.
        assertNull(serverUser("phone", "7700900123"));

        type(a, R.id.et_code, code);
        click(a, R.id.btn_regist);
        Intent web = awaitStart(WebActivity.class);
        assertEquals(1, web.getIntExtra("isOpen", 0));
        JsonObject u = serverUser("phone", "7700900123");
        // The country is stored without the plus sign, "44" for the "+44" prefix chosen above.
        assertEquals("44", u.get("countryNum").getAsString());
        assertEquals("secret1", u.get("password").getAsString());
        // The unionId saved locally must be the one the server assigned to the new user.
        assertEquals(u.get("unionId").getAsString(), LocalData.getUserUnionId());
        assertTrue(a.isFinishing());
    }

    /** Job 5: unregistered phone refused; code; new-password form with its checks; login with the new password. */
    @Test
    public void forgotPasswordThenLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.forget_pwd);
        ForgetPwdActivity f = start(ForgetPwdActivity.class, awaitStart(ForgetPwdActivity.class));

        // An unregistered number is refused before any SMS is sent, which the null code lookup
        // confirms.
        type(f, R.id.et_phone, "13900000009");
        click(f, R.id.btn_get_code);
        waitForToast(f.getString(R.string.phone_not_register));
        assertNull(smsCode("13900000009"));

        type(f, R.id.et_phone, STUDENT_PHONE);
        click(f, R.id.btn_get_code);
        type(f, R.id.et_code, awaitCode(STUDENT_PHONE));
        click(f, R.id.btn_regist);
        // The same activity swaps its phone layout for a password layout instead of opening a new
        // screen.
        waitFor(() -> f.findViewById(R.id.layout_password).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.findViewById(R.id.layout_phoneNum).getVisibility());
        assertEquals(f.getString(R.string.set_new_password), text(f, R.id.text_head));

        // setPasswords ends with a matching submit whose result is checked by the following steps.
        setPasswords(f, "newpass1", "newpass1");

        // A successful reset opens LoginActivity; the success toast is read only after that screen
        // is running.
        LoginActivity again = start(LoginActivity.class, awaitStart(LoginActivity.class));
        assertEquals(f.getString(R.string.set_password_success), ShadowToast.getTextOfLatestToast());
        type(again, R.id.et_phone, STUDENT_PHONE);
        type(again, R.id.et_password, "newpass1");
        click(again, R.id.btn_login);
        awaitStart(WebActivity.class);
        // Logging in with the new password must resolve to the same account as before.
        assertEquals(STUDENT_ID, LocalData.getUserUnionId());
    }

    /** Short and mismatched passwords toast and post nothing; then both typed alike are sent. */
    private void setPasswords(Activity a, String password, String confirm) {
        // Order matters: "abc" is first rejected with password_tips, then the real password with
        // confirm + "x" gets password_diff, then the matching pair is submitted with no assertion
        // so each caller checks its own outcome.
        type(a, R.id.et_password, "abc");
        type(a, R.id.confirm_password, "abc");
        click(a, R.id.btn_regist);
        assertEquals(a.getString(R.string.password_tips), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_password, password);
        type(a, R.id.confirm_password, confirm + "x");
        click(a, R.id.btn_regist);
        assertEquals(a.getString(R.string.password_diff), ShadowToast.getTextOfLatestToast());
        type(a, R.id.confirm_password, confirm);
        click(a, R.id.btn_regist);
    }

    /** Job 6: the logged-in user resets the password; another account's phone is refused. */
    @Test
    public void resetPasswordWhenLoggedIn() throws Exception {
        loginAs(STUDENT_ID, 0);
        SetPwdActivity s = start(SetPwdActivity.class, null);

        // A number belonging to another account gets phone_has_register and no code, because the
        // logged-in user may only reset with their own phone.
        type(s, R.id.et_phone, "13800000002");
        click(s, R.id.btn_get_code);
        waitForToast(s.getString(R.string.phone_has_register));
        assertNull(smsCode("13800000002"));

        type(s, R.id.et_phone, STUDENT_PHONE);
        click(s, R.id.btn_get_code);
        type(s, R.id.et_code, awaitCode(STUDENT_PHONE));
        click(s, R.id.btn_regist);
        waitFor(() -> s.findViewById(R.id.layout_password).getVisibility() == View.VISIBLE);

        setPasswords(s, "fresh123", "fresh123");
        waitForToast(s.getString(R.string.set_password_success));
        assertTrue(s.isFinishing());
        // The server record, not just the toast, must carry the new password.
        assertEquals("fresh123", serverUser("unionId", STUDENT_ID).get("password").getAsString());
    }

    /** Job 7: a WeChat-only user binds a phone; a number already bound gets no code. */
    @Test
    public void bindPhoneForWechatUser() throws Exception {
        // An account id with no phone yet, so binding is allowed.
        loginAs("wx-demo-0001", 0);
        BindPhoneActivity b = start(BindPhoneActivity.class, null);

        type(b, R.id.et_phone, "13800000002");
        click(b, R.id.btn_get_code);
        waitForToast("该手机号已被绑定！");
        assertNull(smsCode("13800000002"));

        type(b, R.id.et_phone, "13900000011");
        click(b, R.id.btn_get_code);
        String code = awaitCode("13900000011");
        // This screen's countdown reads between 50 and 69 seconds ("[56]\d" then S), shorter than
        // the registration countdown.
        waitFor(() -> text(b, R.id.btn_get_code).matches("[56]\\dS"));
        type(b, R.id.et_code, code);
        click(b, R.id.btn_regist);
        waitForToast("绑定成功！");
        assertTrue(b.isFinishing());
        JsonObject u = serverUser("unionId", "wx-demo-0001");
        assertEquals("13900000011", u.get("phone").getAsString());
        // No country was chosen on this screen, yet "86" is stored alongside the phone.
        assertEquals("86", u.get("countryNum").getAsString());
    }

    /** Without the network the number check fails: its progress goes and no code is sent. */
    @Test
    public void bindPhoneWithoutNetworkHidesTheProgress() throws Exception {
        loginAs("wx-demo-0001", 0);
        BindPhoneActivity b = start(BindPhoneActivity.class, null);
        // Cut off only after the activity has started, so only the number check hits the dead
        // server.
        serverUnreachable();
        type(b, R.id.et_phone, "13900000011");
        click(b, R.id.btn_get_code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The progress dialog opened for the check must be dismissed once the failure toast
        // appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(smsCode("13900000011"));
    }

    @Test
    public void phoneFormatRules() throws Exception {
        RegistActivity r = start(RegistActivity.class, null);
        // Clicked with an empty field first, then with a five-digit number, on each screen in
        // turn.
        click(r, R.id.btn_get_code);
        assertEquals(r.getString(R.string.phone_empty_tips), ShadowToast.getTextOfLatestToast());
        type(r, R.id.et_phone, "12345");
        click(r, R.id.btn_get_code);
        assertEquals(r.getString(R.string.phone_wrong_tips), ShadowToast.getTextOfLatestToast());

        BindPhoneActivity b = start(BindPhoneActivity.class, null);
        click(b, R.id.btn_get_code);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(b, R.id.et_phone, "12345");
        click(b, R.id.btn_get_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(smsCode("12345"));
    }

    @Test
    public void emptyCodeIsRefusedOnEveryScreen() {
        // Screens and expected toasts line up by index: RegistActivity and BindPhoneActivity toast
        // a fixed literal, ForgetPwdActivity and SetPwdActivity the vcode_empty_tips resource.
        Activity[] screens = {start(RegistActivity.class, null), start(ForgetPwdActivity.class, null),
                start(SetPwdActivity.class, null), start(BindPhoneActivity.class, null)};
        String[] toasts = {"验证码不能为空", screens[0].getString(R.string.vcode_empty_tips),
                screens[0].getString(R.string.vcode_empty_tips), "验证码不能为空"};
        for (int i = 0; i < screens.length; i++) {
            // Cleared on each pass so a toast from the previous screen cannot satisfy the check.
            ShadowToast.reset();
            click(screens[i], R.id.btn_regist);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** After a verified code: an empty password, then a phone already registered, are refused. */
    @Test
    public void registerRefusals() throws Exception {
        // Uses an already registered phone, so the code check passes and the later checks run:
        // first the empty password, then the duplicate phone.
        RegistActivity r = start(RegistActivity.class, null);
        type(r, R.id.et_phone, STUDENT_PHONE);
        click(r, R.id.btn_get_code);
        type(r, R.id.et_code, awaitCode(STUDENT_PHONE));
        click(r, R.id.btn_regist);
        waitForToast("密码不能为空");
        type(r, R.id.et_password, "secret1");
        click(r, R.id.btn_regist);
        waitForToast("This phone number is already registered");
        assertFalse(r.isFinishing());
        // No navigation is started after either refusal.
        assertNull(nextStartedClass());
    }

    /** An SMS failure that is not the wrong-code status shows the service's own message. */
    @Test
    public void smsErrorsShowTheirMessage() {
        Activity[] screens = {start(RegistActivity.class, null), start(ForgetPwdActivity.class, null),
                start(SetPwdActivity.class, null), start(BindPhoneActivity.class, null)};
        for (Activity a : screens) {
            ShadowToast.reset();
            // Reads each screen's private "eventHandler" field and calls afterEvent directly with
            // RESULT_ERROR, so no real SMS request is made.
            EventHandler sms = ReflectionHelpers.getField(a, "eventHandler");
            sms.afterEvent(SMSSDK.EVENT_GET_VERIFICATION_CODE, SMSSDK.RESULT_ERROR, new Throwable("Network timeout"));
            // The handler's reaction is posted to the main thread; idling the looper runs it
            // before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Network timeout", ShadowToast.getTextOfLatestToast());
        }
    }
}
