package cn.com.en;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import appserver.AppServer;
import cn.com.en.utils.CPResourceUtil;
import cn.com.en.utils.LocalData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the job tests: a fresh stand-in server per test with the app pointed at it,
 * the seeded accounts, the SMS texts the stand-in phone receives, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String STUDENT_PHONE = "13800000001";
    public static final String STUDENT_ID = "demo-student-0001";
    public static final String TEACHER_ID = "demo-teacher-0001";
    public static final String PASSWORD = "123456";

    protected AppServer server;
    private HttpServer htmlServer;
    private final ByteArrayOutputStream phone = new ByteArrayOutputStream();
    private PrintStream stdout;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A device has one Application and one run; here the statics outlive each test's.
        CPResourceUtil.mApplication = RuntimeEnvironment.getApplication();
        LocalData.getIns().clearUserInfo();
        server = AppServer.start();
        System.setProperty("app.server", server.url());
        stdout = System.out;
        System.setOut(new PrintStream(new TeeStream(stdout, phone), true));
    }

    @After
    public void stopServer() {
        // Lets ButterKnife take clicks again, then ends the screens: they unregister from
        // ActivityCollector and the SMS service.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        System.setOut(stdout);
        System.clearProperty("signin.account");
        server.stop();
        if (htmlServer != null) {
            htmlServer.stop(0);
        }
    }

    /** Points the app at a closed port: every request fails on the network. */
    protected static void serverUnreachable() throws IOException {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("app.server", "http://127.0.0.1:" + closed.getLocalPort());
    }

    /** Points the app at a server that answers every request with an HTML page and that status. */
    protected void serverAnswersHtml(int status) throws IOException {
        htmlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        htmlServer.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] page = "<html>Service unavailable</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(status, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        htmlServer.start();
        System.setProperty("app.server", "http://127.0.0.1:" + htmlServer.getAddress().getPort());
    }

    protected void loginAs(String unionId, int isTeacher) {
        LocalData.saveUserInfo(unionId, "", "Demo", isTeacher, 0, RuntimeEnvironment.getApplication());
        LocalData.getIns().initUserInfo();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    /** Taps the view, then idles so ButterKnife's debounce lets the next tap through. */
    protected static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The stand-in server's state, as it dumps it. */
    protected JsonObject state() throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(server.url() + "/_state").openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The first entry of that list in the server's state whose key has that value, or null. */
    protected JsonObject find(String list, String key, String value) throws Exception {
        for (com.google.gson.JsonElement e : state().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** The next screen started, which must be of that class. */
    protected Intent started(Class<?> cls) {
        Intent next = nextStarted();
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** The next screen the app started, skipping the system's permission requests. */
    protected Intent nextStarted() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    protected String nextStartedClass() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The last SMS code the stand-in phone received for this number. */
    protected String smsCode(String number) {
        Matcher m = Pattern.compile("SMS to \\+\\S+ " + number + ": (\\d+)").matcher(phone.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
