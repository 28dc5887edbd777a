/*
 * Starts the local app server, points HTTP at it through app.server, then walks the app from
 * MainActivity through each activity it launches, building each one fully set up with the Intent
 * that started it. The loop drains Robolectric's queue of started Intents, so the screen it ends
 * on is the last one started; Intents without a component are skipped. After idling the main
 * looper it prints that screen's class. Only in native graphics mode does it lay the decor view
 * out at the display size and render it to a PNG under target. The server is stopped in finally,
 * whether the walk succeeds or throws.
 */
package cn.com.en;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import appserver.AppServer;
import cn.com.en.main.login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stand-in server, launches MainActivity as a device would, follows the
 * screens it opens and prints the class of the screen it reaches; in native graphics mode it
 * also writes a PNG of that screen.
 * Run with: mvn -B test -Dtest=StartApp [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        System.setProperty("app.server", server.url());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            // Each setup can start another screen, which the next pass picks up; the loop ends
            // when a setup starts nothing.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    continue; // e.g. the system's permission request
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            // Runs the tasks posted to the main thread, so the reported screen has handled them.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
                System.out.println("No PNG written: drawing the screen needs native graphics"
                        + " (-Drobolectric.graphicsMode=NATIVE, Linux x86_64).");
                return;
            }

            View root = activity.getWindow().getDecorView();
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            // Measured and laid out exactly at the display's pixel size, so the view and the
            // bitmap have the same bounds.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
