// The start: Robolectric is the Android host. It launches the manifest's LAUNCHER activity on a
// fresh install, with the payments server and token device stand-ins serving, runs the main
// looper and the request replies until the app rests on a screen, then prints that screen's class
// and texts and saves a screenshot to target/start-screen.png. It is not a test and asserts nothing.
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing the screen into a bitmap give real pixels. The TokenDevices
 * Adapter and Gatt classes are registered as shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TokenDevices.Adapter.class, TokenDevices.Gatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server and the devices must be up before the launch so the first screen's requests
        // find them.
        PaymentsServer.start();
        TokenDevices.install(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        // The loop ends after 3 seconds without a new screen, and each new screen restarts the
        // clock. So a hop at 2.9 s gives the new screen another full 3 s.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped, since open needs a class name.
            if (next != null && next.getComponent() != null) {
                screen = open(next);
                quietSince = System.currentTimeMillis();
            }
            // The 20 ms pause lets background threads post their replies between idles.
            Thread.sleep(20);
        }
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("The app rests on " + screen.getClass().getName() + ":" + texts);
        View root = screen.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size gives the bitmap's; createBitmap
        // throws on a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out and
        // shown.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is reported by its hint in brackets, such as [Phone number].
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text.length() > 0) texts.append("\n  ").append(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
