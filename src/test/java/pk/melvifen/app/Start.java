package pk.melvifen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a tap on its icon does, with Robolectric as its host, against the site
 * at -Dserver (the README's start command). Not a test: Maven's test run leaves it out by its
 * name. It follows each activity the app starts and prints what each screen shows, with a picture
 * of it under -Drobolectric.graphicsMode=NATIVE.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Http.init(c);
        Http.setServer(Http.clean(System.getProperty("server", "")));
        File out = new File(System.getProperty("out", "target/start"));
        out.mkdirs();
        Intent next = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        for (int n = 1; next != null && n <= 8; n++) {
            Class<? extends Activity> k = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(k, next).setup().get();
            settle();
            File pic = new File(out, n + "-" + k.getSimpleName() + ".png");
            // Only Robolectric's native graphics draws for real; it has no build for Linux on Arm.
            boolean drawn = "NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && picture(a, pic);
            System.out.println("== " + k.getSimpleName() + (drawn ? " (picture: " + pic + ")" : "") + "\n" + Views.text(a));
            // The user's part on the first run: skip the tour and keep English.
            if (a instanceof OnboardActivity) { Views.tap(a, "Skip"); Views.tap(a, "✓"); }
            next = shadowOf(a).getNextStartedActivity();
        }
    }

    /** Lets the screen's requests come back and its timers (the splash's delay) run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean picture(Activity a, File f) throws Exception {
        View v = a.getWindow().getDecorView();
        if (v.getWidth() == 0 || v.getHeight() == 0) return false;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        return true;
    }
}
