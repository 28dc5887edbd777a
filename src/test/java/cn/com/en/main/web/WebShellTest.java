package cn.com.en.main.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.en.AppTest;
import cn.com.en.R;
import cn.com.en.main.login.LoginActivity;
import cn.com.en.main.login.SetPwdActivity;
import cn.com.en.main.other.BindPhoneActivity;
import cn.com.en.main.other.FeedBackActivity;
import cn.com.en.main.other.GroupRecordActivity;
import cn.com.en.main.ppt.LiveRecordActivity;
import cn.com.en.main.ppt.PPTActivity;
import cn.com.en.main.score.ScoreActivity;
import cn.com.en.third.agora.openvcall.ui.ChatActivity;
import cn.com.en.third.agora.openvcall.ui.GroupChatActivity;
import cn.com.en.utils.LocalData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebShellTest extends AppTest {
    /**
     * Base address of the app's pages. nextWeb and the home-page checks put it in front of page
     * names, so "self_page.html?unionId=..." is expected as HOME + that text.
     */
    private static final String HOME = "https://app.school.example/";

    /**
     * Logs in with the id that matches the role (1 for a teacher, any other value for a student).
     * It then starts the activity with an empty intent, after which the tests expect the home page
     * for that role to load.
     */
    private <T extends Activity> T shell(Class<T> cls, int isTeacher) {
        loginAs(isTeacher == 1 ? TEACHER_ID : STUDENT_ID, isTeacher);
        return start(cls, new Intent());
    }

    /**
     * Every shell is expected to keep its WebView under R.id.webView1. The cast throws
     * ClassCastException if that id holds some other view.
     */
    private static WebView webView(Activity a) {
        return (WebView) a.findViewById(R.id.webView1);
    }

    private static void link(Activity a, String url) {
        WebView w = webView(a);
        // The assertTrue requires the shell to claim every address itself, even ones it then
        // ignores, such as other hosts, ftp or unknown link names. Those ignored cases are checked
        // afterwards with assertNull(nextStarted()).
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
    }

    private static void back(Activity a) {
        // Down and up are both sent, so the activity sees a whole press whether it acts on
        // key-down or on key-up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void nextWeb(String page) {
        // Expects the next started WebActivity to carry HOME + page as its Url extra. Any query
        // belongs in page, for example "message_list.html?unionId=" + STUDENT_ID.
        assertEquals(HOME + page, started(WebActivity.class).getStringExtra("Url"));
    }

    /** Without the live permissions the link only asks for them; once they are granted it opens. */
    private void linkAfterGrantingLivePermissions(Activity a, String url) {
        // Kept so a dialog left from an earlier step is not taken for the one this link should
        // raise.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        link(a, url);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, alert);
        assertEquals(getString(R.string.permission_tips), shadowOf(alert).getMessage());
        // The first tap must only ask: no screen may start before the permissions are granted.
        assertNull(nextStarted());
        // Grants record audio, camera and external storage write on the shadow application. The
        // same link is then expected to open its screen, which each caller checks with
        // started(...).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        link(a, url);
    }

    /** The class screen the intent opens shows it is in the channel; hang-up closes it. */
    private void joinAndHangUp(Intent chat, String channel) throws Exception {
        // Starts the class named by the intent's component, as the system would. The group test
        // passes GroupChatActivity intents here too, so asSubclass expects that class to extend
        // ChatActivity and would throw ClassCastException otherwise.
        ChatActivity c = start(Class.forName(chat.getComponent().getClassName()).asSubclass(ChatActivity.class), chat);
        // The screen is expected to show the channel as it arrives in the intent. In the
        // one-to-one test, for example, the link's CH1001 reaches this check as ch1001.
        assertEquals("In class: " + channel, ((TextView) c.findViewById(R.id.chat_state)).getText().toString());
        c.findViewById(R.id.chat_hang_up).performClick();
        assertTrue(c.isFinishing());
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take clicks again
    }

    /**
     * A student's shell loads foreignTeacher_stu.html with the student's unionId. Its left button
     * opens the self page, and its right button opens the message list and hides the right_tips
     * marker. Once the self page has started loading, the left button leads home instead. A
     * teacher's shell loads teacher_page.html, and its left button opens that same page.
     */
    @Test
    public void homePageAndTopBarByRole() {
        WebActivity s = shell(WebActivity.class, 0);
        assertEquals(HOME + "foreignTeacher_stu.html?unionId=" + STUDENT_ID, shadowOf(webView(s)).getLastLoadedUrl());
        s.findViewById(R.id.topbar_menu_left).performClick();
        nextWeb("self_page.html?unionId=" + STUDENT_ID);
        assertEquals(View.VISIBLE, s.findViewById(R.id.right_tips).getVisibility());
        s.findViewById(R.id.topbar_menu_right).performClick();
        nextWeb("message_list.html?unionId=" + STUDENT_ID);
        assertEquals(View.GONE, s.findViewById(R.id.right_tips).getVisibility());
        // on the self page the avatar is the way home
        shadowOf(webView(s)).getWebViewClient().onPageStarted(webView(s), HOME + "self_page.html?unionId=x", null);
        // Drains the main looper so any work onPageStarted queued there has run before the left
        // button is pressed again.
        shadowOf(Looper.getMainLooper()).idle();
        s.findViewById(R.id.topbar_menu_left).performClick();
        nextWeb("foreignTeacher_stu.html?unionId=" + STUDENT_ID);

        WebActivity t = shell(WebActivity.class, 1);
        assertEquals(HOME + "teacher_page.html?unionId=" + TEACHER_ID, shadowOf(webView(t)).getLastLoadedUrl());
        t.findViewById(R.id.topbar_menu_left).performClick();
        nextWeb("teacher_page.html?unionId=" + TEACHER_ID);
    }

    /**
     * Each link name maps to one screen, and the parts after it fill that screen's extras in
     * order. For example, ppt//5 gives topicId "5", and teacherreview//ch1001//3 gives channel
     * "ch1001" and topicId "3". For openlivertc//8//x//1, course 8 comes from the first part and
     * the member flag "1" from the third; the second part is passed over.
     */
    @Test
    public void webShellRoutesEachLinkToItsScreen() {
        WebActivity a = shell(WebActivity.class, 0);
        link(a, "http://ppt//5");
        Intent ppt = started(PPTActivity.class);
        assertEquals("5", ppt.getStringExtra("topicId"));
        // Only the pptreview link sets hasBook, to "1". A plain ppt link leaves the extra out
        // altogether.
        assertFalse(ppt.hasExtra("hasBook"));
        link(a, "http://pptreview//6");
        ppt = started(PPTActivity.class);
        assertEquals("6", ppt.getStringExtra("topicId"));
        assertEquals("1", ppt.getStringExtra("hasBook"));
        link(a, "http://record//7");
        assertEquals("7", started(LiveRecordActivity.class).getStringExtra("topicId"));
        link(a, "http://openlivertc//8//x//1");
        Intent rec = started(GroupRecordActivity.class);
        assertEquals("8", rec.getStringExtra("courseId"));
        assertEquals("1", rec.getStringExtra("isMember"));
        // openlivertc must open GroupRecordActivity alone, with no second screen started behind
        // it.
        assertNull(nextStarted());
        link(a, "http://teacherreview//ch1001//3");
        Intent score = started(ScoreActivity.class);
        assertEquals("ch1001", score.getStringExtra("channel"));
        assertEquals("3", score.getStringExtra("topicId"));
        link(a, "http://feedback//");
        started(FeedBackActivity.class);
        link(a, "http://resetpwd//");
        started(SetPwdActivity.class);
        link(a, "http://bindphonenum//");
        started(BindPhoneActivity.class);
        // app hosts open in a new shell, other hosts and unknown names do nothing
        link(a, HOME + "message_list.html");
        nextWeb("message_list.html");
        link(a, "https://LESSONS.example/a.html");
        // An upper-case host is still expected to open, and the Url extra keeps the address
        // exactly as it was given.
        assertEquals("https://LESSONS.example/a.html", started(WebActivity.class).getStringExtra("Url"));
        link(a, "https://other.example/a.html");
        // A host that merely begins with an app host's name, and an app host reached over ftp, are
        // both expected to open nothing.
        link(a, "https://app.school.example.other.example/a.html");
        link(a, "ftp://app.school.example/a");
        link(a, "http://nosuchlink//1");
        assertNull(nextStarted());
    }

    /**
     * Covers the account links and the back key. updateimg opens the self page, goschedule walks
     * the history back to the home page, and toteacher switches LocalData to teacher. On the home
     * page, back only shows a toast; on other pages it goes back in the page, then closes the
     * shell. tuichu logs out and opens login in a fresh task.
     */
    @Test
    public void accountLinksAndBack() {
        WebActivity a = shell(WebActivity.class, 0);
        link(a, "http://updateimg//");
        nextWeb("self_page.html?unionId=" + STUDENT_ID);
        for (String page : new String[]{"foreignTeacher_stu.html?unionId=" + STUDENT_ID, "schedule.html", "topic.html"}) {
            // Builds a history of home, schedule and topic, with topic as the current entry.
            shadowOf(webView(a)).pushEntryToHistory(HOME + page);
        }
        link(a, "http://goschedule//");
        // Two goBack calls take topic.html through schedule.html to the home page, whose URL is
        // checked next.
        assertEquals(2, shadowOf(webView(a)).getGoBackInvocations());
        assertEquals(HOME + "foreignTeacher_stu.html?unionId=" + STUDENT_ID, webView(a).getUrl());
        // back on the home page only warns (a second back within 2 s would end the process)
        back(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        link(a, "http://toteacher//");
        // IsTeacher becomes 1 even though this shell was started for a student, and nextWeb still
        // expects the student's id in the new page's address.
        assertEquals(1, LocalData.getIns().IsTeacher);
        assertTrue(shadowOf(webView(a)).wasClearHistoryCalled());
        nextWeb("foreignTeacher.html?unionId=" + STUDENT_ID);
        // on any other page back goes back in the page, and closes the shell once it can't
        for (Class<? extends Activity> cls : new Class[]{WebActivity.class, Web2Activity.class}) {
            // A shell started with a Url extra is expected to load that page rather than the
            // role's home page. Its history is then topic.html followed by the current
            // message_list.html.
            Activity page = start(cls, new Intent().putExtra("Url", HOME + "message_list.html"));
            shadowOf(webView(page)).pushEntryToHistory(HOME + "topic.html");
            shadowOf(webView(page)).pushEntryToHistory(HOME + "message_list.html");
            back(page);
            assertEquals(HOME + "topic.html", webView(page).getUrl());
            assertFalse(page.isFinishing());
            back(page);
            // With no history left, the second back finishes the activity instead of warning, as
            // the home page does.
            assertTrue(page.isFinishing());
        }

        link(a, "http://tuichu//");
        assertFalse(LocalData.isLogin());
        Intent login = started(LoginActivity.class);
        // Exactly these two flags are expected, so the login screen starts a new task that
        // replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    /**
     * Web2Activity for a teacher takes the same links as WebActivity, plus the live ones. A
     * teacher's ppt//5//x//9 and record//7//x//9 pass the fourth part, 9, as planId. For a
     * student, linkParsingRules expects no planId.
     */
    @Test
    public void secondShellRoutesItsLinks() {
        Web2Activity a = shell(Web2Activity.class, 1);
        assertEquals(HOME + "teacher_page.html?unionId=" + TEACHER_ID, shadowOf(webView(a)).getLastLoadedUrl());
        link(a, "http://ppt//5//x//9");
        assertEquals("9", started(PPTActivity.class).getStringExtra("planId"));
        link(a, "http://pptreview//6");
        assertEquals("1", started(PPTActivity.class).getStringExtra("hasBook"));
        link(a, "http://record//7//x//9");
        assertEquals("9", started(LiveRecordActivity.class).getStringExtra("planId"));
        link(a, "http://openlivertc//8//x//1");
        assertEquals("1", started(GroupRecordActivity.class).getStringExtra("isMember"));
        assertNull(nextStarted());
        link(a, "http://teacherreview//ch1001//3");
        assertEquals("ch1001", started(ScoreActivity.class).getStringExtra("channel"));
        link(a, "http://feedback//");
        started(FeedBackActivity.class);
        link(a, "http://resetpwd//");
        started(SetPwdActivity.class);
        link(a, "http://bindphonenum//");
        started(BindPhoneActivity.class);
        // Here openlive asks for the live permissions first, and its second part, ch1002, arrives
        // in the ecHANEL extra.
        linkAfterGrantingLivePermissions(a, "http://openlive//7//ch1002");
        assertEquals("ch1002", started(GroupChatActivity.class).getStringExtra("ecHANEL"));
        link(a, "http://liveteacher//3//ch1001");
        assertEquals("3", started(ChatActivity.class).getStringExtra("topicId"));
        link(a, "http://livestudent//3//ch1001//1");
        // From this teacher's shell, livestudent opens ChatActivity without a userType. In
        // WebActivity, a student's livestudent link sets userType to "0".
        assertFalse(started(ChatActivity.class).hasExtra("userType"));
        link(a, "http://updateimg//");
        nextWeb("self_page.html?unionId=" + TEACHER_ID);
        link(a, "http://toteacher//");
        nextWeb("foreignTeacher.html?unionId=" + TEACHER_ID);
        // app pages open in WebActivity; other hosts open nothing, whatever their address holds
        link(a, "https://www.classroom.example/a.html");
        assertEquals("https://www.classroom.example/a.html", started(WebActivity.class).getStringExtra("Url"));
        // The query names an app host, but the host itself is other.example. The tests expect only
        // the host to decide.
        link(a, "https://other.example/?from=classroom.example/");
        link(a, "https://other.example/a.html");
        assertNull(nextStarted());
        link(a, "http://tuichu//");
        assertFalse(LocalData.isLogin());
        started(LoginActivity.class);
    }

    /**
     * A student's livestudent link has to ask for the permissions. The link's CH1001 is expected
     * as ch1001, both in ecHANEL and on the class screen, with userType "0". The teacher's
     * liveteacher link that follows opens without a dialog: the grant made earlier in the same
     * test still holds.
     */
    @Test
    public void oneToOneLiveClassJoinsTheLinksChannel() throws Exception {
        WebActivity a = shell(WebActivity.class, 0);
        linkAfterGrantingLivePermissions(a, "http://livestudent//3//CH1001");
        Intent chat = started(ChatActivity.class);
        assertEquals("ch1001", chat.getStringExtra("ecHANEL"));
        assertEquals("3", chat.getStringExtra("topicId"));
        assertEquals("0", chat.getStringExtra("userType"));
        joinAndHangUp(chat, "ch1001");

        WebActivity t = shell(WebActivity.class, 1);
        link(t, "http://liveteacher//2//ch1002");
        chat = started(ChatActivity.class);
        assertEquals("2", chat.getStringExtra("topicId"));
        joinAndHangUp(chat, "ch1002");
    }

    /**
     * A student's openlive link opens GroupChatActivity straight away. It passes course 7, channel
     * ch1002 and userType "1" from the last of its five parts. A teacher's openlive link asks for
     * the permissions first and sends userType "0".
     */
    @Test
    public void groupLiveClassJoinsTheLinksChannel() throws Exception {
        WebActivity s = shell(WebActivity.class, 0);
        link(s, "http://openlive//7//ch1002//a//b//1");
        Intent group = started(GroupChatActivity.class);
        assertEquals("7", group.getStringExtra("courseId"));
        assertEquals("1", group.getStringExtra("userType"));
        joinAndHangUp(group, "ch1002");

        // a teacher needs the permissions first
        WebActivity t = shell(WebActivity.class, 1);
        linkAfterGrantingLivePermissions(t, "http://openlive//8//ch1001");
        group = started(GroupChatActivity.class);
        assertEquals("0", group.getStringExtra("userType"));
        joinAndHangUp(group, "ch1001");
    }

    @Test
    public void linkParsingRules() {
        for (Class<? extends Activity> cls : new Class[]{WebActivity.class, Web2Activity.class}) {
            // Both shells are held to the same parsing rules, each started for a student.
            Activity a = shell(cls, 0);
            // lower-cased, empty segments skipped, "/" inside a segment kept
            link(a, "HTTP://PPT////AbC");
            // Lower-casing reaches the arguments as well, so AbC arrives as "abc". The four
            // slashes leave one empty part, which is skipped.
            assertEquals("abc", started(PPTActivity.class).getStringExtra("topicId"));
            link(a, "http:////record//4/x");
            // After the scheme's double slash, "record" and "4/x" are split only on "//", so the
            // single slash stays inside the topicId.
            assertEquals("4/x", started(LiveRecordActivity.class).getStringExtra("topicId"));
            // a student's link carries no plan
            link(a, "http://ppt//5//x//9");
            assertFalse(started(PPTActivity.class).hasExtra("planId"));
            // too short to hold a name: treated as an address
            link(a, "http://");
            // None of these holds a link name, so each is handled as an ordinary address on no app
            // host. assertNull below covers them, together with the short links that follow.
            link(a, "http://ppt");
            link(a, "about:blank");
            // fewer parts than the name uses: nothing opens
            link(a, "http:////");
            link(a, "http://record//");
            link(a, "http://openlivertc//8");
            link(a, "http://teacherreview//ch1001");
            assertNull(nextStarted());
            // pages served over https load no plain http content
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(a).getSettings().getMixedContentMode());
        }
    }

    /**
     * Reads a string resource through the Robolectric application, so dialog text can be compared
     * with R.string values.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
