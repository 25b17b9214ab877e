/*
 * Starts the app's launcher activity under Robolectric, then repeatedly advances the main looper
 * and collects the next activity the app started, building and setting up each one until no new
 * activity appears for three seconds. Only the last activity built is kept; its window is drawn to
 * a bitmap, saved as a PNG and its class name printed.
 */
package mobileApp.codegreen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the manifest's launcher activity
 * under Robolectric against the stand-in, follows the screens the app opens until it settles, and
 * writes the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        long settled = 0;
        // The loop keeps going while a start intent is waiting or the quiet window is open. Each
        // activity built resets the window to three seconds, and each pass takes about 100 ms, so
        // roughly 30 passes with no new start end the loop.
        while (next != null || System.currentTimeMillis() < settled) {
            // Intents without a component, such as implicit ones, are passed over rather than
            // built.
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                settled = System.currentTimeMillis() + 3000;
            }
            // idleFor moves the main looper's virtual clock ahead 100 ms so that delayed posts,
            // such as screen timers, run; the real sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Takes the oldest recorded start intent, or null once none are left.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        View root = screen.getWindow().getDecorView();
        // At xhdpi one dp is two pixels, so a full-screen 360x640dp window gives a 720 by 1280
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app ended on " + screen.getClass().getSimpleName() + ": target/screen.png");
    }
}
