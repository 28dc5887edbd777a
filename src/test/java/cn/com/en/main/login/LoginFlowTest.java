/*
 * Exercises launch routing and every way into the app from LoginActivity: phone and password,
 * WeChat and Facebook sign-in, an unreachable or garbled server, and the connectivity broadcast.
 * Social sign-in takes its account from the "signin.account" system property as id, name and
 * avatar separated by "|". A successful login is confirmed by the started WebActivity intent, the
 * user fields in LocalData, the push alias in the "JPush" preferences, and a device record on the
 * server.
 */
package cn.com.en.main.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import cn.com.en.AppTest;
import cn.com.en.R;
import cn.com.en.main.web.WebActivity;
import cn.com.en.utils.CPResourceUtil;
import cn.com.en.utils.LocalData;

import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 20: launch, phone login, WeChat/Facebook login, network lost. */
public class LoginFlowTest extends AppTest {
    /**
     * The running application, taken in setUp, used for strings, broadcasts and preferences.
     */
    private Context app;
    /**
     * Written by awaitStarted and read by the test that called it.
     */
    private Intent started;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchOpensLoginOrTheLoggedInUsersWebShell() throws Exception {
        // Clearing the cached application makes getApplication() locate the running one, which
        // must be the same instance.
        CPResourceUtil.mApplication = null; // nothing stored yet: the running application is found
        start(MainActivity.class, null);
        assertSame(app, CPResourceUtil.getApplication());
        assertEquals(LoginActivity.class.getName(), nextStartedClass());

        loginAs(TEACHER_ID, 1);
        // Cleared before the second launch so the alias checked below can only have come from this
        // launch.
        app.getSharedPreferences("JPush", 0).edit().clear().commit();
        Activity main = start(MainActivity.class, null);
        Intent next = nextStarted();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("isOpen", 0));
        assertTrue(main.isFinishing());
        assertEquals("demo_teacher_0001", alias());
        waitForDevice(TEACHER_ID);
    }

    @Test
    public void phoneLoginSavesTheUserAndOpensTheWebShell() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // This overload fills both fields and presses login.
        type(login, "13800000002", PASSWORD);
        awaitStarted();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("isOpen", 0));
        assertTrue(LocalData.isLogin());
        assertEquals(TEACHER_ID, LocalData.getIns().UnionId);
        assertEquals(1, LocalData.getIns().IsTeacher);
        assertEquals("DemoTeacher", LocalData.getUserName());
        assertEquals("demo_teacher_0001", alias());
        waitForDevice(TEACHER_ID);
    }

    @Test
    public void phoneLoginToastsEmptyFieldsAndWrongPasswordAndStays() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, "", PASSWORD);
        assertToastAndStay(login, app.getString(R.string.phone_empty_tips));
        type(login, STUDENT_PHONE, "");
        assertToastAndStay(login, app.getString(R.string.password_empty_tips));
        // A registered phone with the wrong password gets the server's own message.
        type(login, STUDENT_PHONE, "654321");
        assertToastAndStay(login, "Wrong password");
    }

    @Test
    public void loginAcceptsOnlySevenOrMoreBareDigits() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        String wrong = app.getString(R.string.phone_wrong_tips);
        // Rejected locally: six digits, a leading plus, spaces, hyphens and a letter.
        for (String bad : new String[]{"123456", "+8613800000001", "138 0000 0001", "138-0000-0001", "1380000000a"}) {
            ShadowToast.reset();
            type(login, bad, PASSWORD);
            assertToastAndStay(login, wrong);
        }
        // these pass the format and reach the server, which does not know them
        for (String ok : new String[]{"1234567", "12345678901234567890"}) {
            ShadowToast.reset();
            type(login, ok, PASSWORD);
            assertToastAndStay(login, "This phone number is not registered");
        }
    }

    @Test
    public void wechatLoginPostsTheSignedInAccountOrToastsWithout() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.wechat_login).performClick();
        // With no account set, the sign-in fails with a toast and nothing is started or saved.
        assertToastAndStay(login, "No account is signed in (signin.account is not set)");

        System.setProperty("signin.account", "wx-new-7|Wei Chen|http://img.example/w.png");
        login.findViewById(R.id.wechat_login).performClick();
        awaitStarted();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("isOpen", 0));
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        JsonObject user = find("users", "unionId", "wx-new-7");
        assertEquals("Wei Chen", user.get("name").getAsString());
        assertEquals("http://img.example/w.png", user.get("avatar").getAsString());
        assertEquals("wx-new-7", LocalData.getUserUnionId());
        // The display name's space is removed locally but kept in the server record.
        assertEquals("WeiChen", LocalData.getIns().UserName);
        assertEquals("http://img.example/w.png", LocalData.getIns().AvatarUrl);
        // The alias is the unionId with hyphens turned into underscores: "wx-new-7" becomes
        // "wx_new_7".
        assertEquals("wx_new_7", alias());
        waitForDevice("wx-new-7");
    }

    @Test
    public void facebookLoginPrefixesTheIdWithF() throws Exception {
        System.setProperty("signin.account", "1001|Fay|http://img.example/f.png");
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.facebook_login).performClick();
        awaitStarted();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // A Facebook id "1001" is stored as "F1001", locally and on the server.
        assertEquals("F1001", LocalData.getIns().UnionId);
        assertNotNull(find("users", "unionId", "F1001"));
    }

    @Test
    public void unreachableServerToastsAndStays() throws Exception {
        serverUnreachable();
        // An empty avatar field, so the sign-in itself is well formed and only the network fails.
        System.setProperty("signin.account", "wx-new-8|W|");
        LoginActivity login = start(LoginActivity.class, null);
        type(login, STUDENT_PHONE, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The phone login's progress dialog must be dismissed after the failure toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        login.findViewById(R.id.wechat_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
        assertFalse(LocalData.isLogin());
    }

    @Test
    public void socialLoginEndsItsProgressOnABadReplyOrCancel() throws Exception {
        // Status 200 with an HTML body, so the reply cannot be parsed as the expected data.
        serverAnswersHtml(200);
        System.setProperty("signin.account", "wx-new-9|W|");
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.wechat_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
        assertFalse(LocalData.isLogin());

        // the user turns the sign-in down
        login.showProgress(false);
        // Calls the cancel callback directly for the WeChat platform; the progress was shown first
        // so its dismissal is what gets checked.
        login.onCancel(new Wechat(), 1);
        // Runs whatever onCancel posted to the main thread before the dialog is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void networkLostToastsNetworkError() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With a network still active, the broadcast produces no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Removing the active network info makes the next broadcast look like a lost connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    private void type(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * A refusal means the expected toast, no started activity, the screen still open and no saved
     * login.
     */
    private void assertToastAndStay(Activity login, String toast) throws Exception {
        waitForToast(toast);
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
        assertFalse(LocalData.isLogin());
    }

    private void awaitStarted() throws Exception {
        // The assignment inside the condition keeps the intent in started once one arrives.
        waitFor(() -> (started = nextStarted()) != null);
    }

    private String alias() {
        return app.getSharedPreferences("JPush", 0).getString("alias", null);
    }

    /**
     * Waits for the server to hold a device record for the user, then checks that it reports the
     * platform name "Android" and app version "1.0".
     */
    private void waitForDevice(final String unionId) throws Exception {
        waitFor(() -> find("devices", "unionId", unionId) != null);
        JsonObject d = find("devices", "unionId", unionId);
        assertEquals("Android", d.get("phoneName").getAsString());
        assertEquals("1.0", d.get("appVersion").getAsString());
    }
}
