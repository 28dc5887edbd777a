/*
 * Robolectric tests for the JPush broadcast handling. Each test sends broadcasts with JPush's
 * actions and JSON extras to the application, drains the main looper, and then checks the dialog,
 * the started screen or the stored user data that follows. Received messages carry a type and a
 * send time in Unix seconds, and how old they may be depends on the type. Opened notifications go
 * straight to their screen, with no dialog or age check.
 */
package cn.com.en.third.jpush;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import cn.com.en.AppTest;
import cn.com.en.R;
import cn.com.en.main.login.LoginActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.third.agora.openvcall.ui.ChatActivity;
import cn.com.en.utils.LocalData;
import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Runs before every test, so each push arrives with a student logged in and a WebActivity
     * running.
     */
    @Before
    public void loggedInOverAScreen() {
        loginAs(STUDENT_ID, 0);
        start(WebActivity.class, new Intent());
    }

    /** Extras of a message of that type sent ageSeconds ago. */
    private static String extras(String type, long ageSeconds, String more) {
        // The time is the current Unix second minus ageSeconds. more is appended as it stands, so
        // it must begin with a comma: extras("alert", 0, "") gives {"type":"alert","time":<now>}.
        return "{\"type\":\"" + type + "\",\"time\":" + (System.currentTimeMillis() / 1000 - ageSeconds) + more + "}";
    }

    private static void push(String action, String extras, String message) {
        Intent i = new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extras);
        if (message != null) {
            i.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        // Lets the receiver's work, and any dialog or activity start it posts, finish before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a received message shows, or null. */
    private static AlertDialog message(String extras, String message) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, extras, message);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays reported after it has been shown, so only a different one counts
        // as raised by this push.
        return d == before ? null : d;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * gotealive and gostulive both show live_open_notify. The positive button opens ChatActivity
     * with topicId and with roomName as ecHANEL; the negative button opens nothing. After
     * clearUserInfo, the same invite shows no dialog and opens the login screen with only
     * FLAG_ACTIVITY_NEW_TASK.
     */
    @Test
    public void inviteOpensTheClassAndLoggedOutOpensLogin() {
        String invite = ",\"topicId\":3,\"roomName\":\"ch1001\"";
        AlertDialog d = message(extras("gotealive", 0, invite), null);
        assertEquals(text(R.string.live_open_notify), shadowOf(d).getMessage());
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent chat = started(ChatActivity.class);
        assertEquals("3", chat.getStringExtra("topicId"));
        assertEquals("ch1001", chat.getStringExtra("ecHANEL"));

        d = message(extras("gostulive", 0, ",\"topicId\":2,\"roomName\":\"ch1002\""), null);
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted());
        click(message(extras("gostulive", 0, ",\"topicId\":2,\"roomName\":\"ch1002\""), null), AlertDialog.BUTTON_POSITIVE);
        assertEquals("ch1002", started(ChatActivity.class).getStringExtra("ecHANEL"));

        LocalData.clearUserInfo(RuntimeEnvironment.getApplication());
        assertNull(message(extras("gotealive", 0, invite), null));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started(LoginActivity.class).getFlags());
    }

    /**
     * alert and onlinenotify show the message text under their own titles. finishclass shows a
     * dialog only while a ChatActivity runs, and that dialog belongs to the class screen even with
     * another screen on top. modifyheadimg stores the image URL in LocalData and shows nothing. It
     * is accepted at 5000 s old, far beyond the other types' limits.
     */
    @Test
    public void alertsFinishClassAndAvatar() {
        AlertDialog d = message(extras("alert", 0, ""), "Class at 8");
        assertEquals(text(R.string.remind), shadowOf(d).getTitle());
        assertEquals("Class at 8", shadowOf(d).getMessage());
        d = message(extras("onlinenotify", 0, ""), "Booked");
        assertEquals("Online Appointment", shadowOf(d).getTitle());
        assertEquals("Booked", shadowOf(d).getMessage());

        assertNull(message(extras("finishclass", 0, ""), null));
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("ecHANEL", "ch1001"));
        start(WebActivity.class, new Intent()); // another screen on top: the dialog still goes over the class
        d = message(extras("finishclass", 0, ""), null);
        assertEquals(text(R.string.finish_class_tips), shadowOf(d).getMessage());
        assertSame(chat, ((ContextWrapper) d.getContext()).getBaseContext());
        // no invite over an open class
        assertNull(message(extras("gotealive", 0, ",\"topicId\":3,\"roomName\":\"ch1001\""), null));

        assertNull(message(extras("modifyheadimg", 5000, ",\"imgUrl\":\"https://img.example/a.png\""), null));
        assertEquals("https://img.example/a.png", LocalData.getUserHeadImg());
        assertEquals("https://img.example/a.png", LocalData.getIns().AvatarUrl);
        assertNull(nextStarted());
    }

    /**
     * Mixed-case GoTeaLive is accepted. A web type opens its url in WebActivity, and an empty
     * object opens WebActivity with no Url extra.
     */
    @Test
    public void openedNotificationsOpenTheirScreen() {
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"GoTeaLive\",\"topicId\":3,\"roomName\":\"ch1001\"}", null);
        Intent chat = started(ChatActivity.class);
        assertEquals("3", chat.getStringExtra("topicId"));
        assertEquals("ch1001", chat.getStringExtra("ecHANEL"));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"gostulive\",\"topicId\":2,\"roomName\":\"ch1002\"}", null);
        assertEquals("ch1002", started(ChatActivity.class).getStringExtra("ecHANEL"));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"web\",\"url\":\"https://app.school.example/news.html\"}", null);
        assertEquals("https://app.school.example/news.html", started(WebActivity.class).getStringExtra("Url"));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}", null);
        assertFalse(started(WebActivity.class).hasExtra("Url"));
        // a bad one is dropped
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"web\"}", null);
        assertNull(nextStarted());
    }

    /**
     * Invites are accepted at 598 s and dropped at 600 s. alert, onlinenotify and finishclass are
     * accepted at 118 s and dropped at 120 s. The accepted ages sit 2 s under each limit, which
     * leaves room for the clock to move on between extras() and the receiver's check.
     */
    @Test
    public void freshnessWindowsAndMessageRules() {
        String invite = ",\"topicId\":3,\"roomName\":\"ch1001\"";
        for (String type : new String[]{"gotealive", "GoStuLive"}) {
            assertNotNull(message(extras(type, 598, invite), null));
            assertNull(message(extras(type, 600, invite), null));
        }
        for (String type : new String[]{"alert", "onlinenotify"}) {
            assertNotNull(message(extras(type, 118, ""), "m"));
            assertNull(message(extras(type, 120, ""), "m"));
        }
        start(ChatActivity.class, new Intent().putExtra("ecHANEL", "ch1001"));
        assertNotNull(message(extras("finishclass", 118, ""), null));
        assertNull(message(extras("finishclass", 120, ""), null));
        // no time, or bad JSON: dropped; an unknown type opens the home page
        assertNull(message("{\"type\":\"alert\"}", "m"));
        // Nothing is asserted about a dialog for invalid JSON; the check is only that no screen
        // starts.
        message("not json", null);
        assertNull(nextStarted());
        assertNull(message(extras("other", 0, ""), null));
        assertFalse(started(WebActivity.class).hasExtra("Url"));
    }
}
