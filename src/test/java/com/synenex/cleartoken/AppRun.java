/*
 * Base class for every screen test. It runs under Robolectric with TokenDevices' Bluetooth adapter
 * and GATT shadows, starts PaymentsServer and TokenDevices before each test, and resets
 * SharedState's static fields and the LocalBroadcastManager singleton. The helpers follow the
 * user's path scanFor, tapDevice, purchaseScreen, pay; each step waits through next() for the
 * intent the app starts and builds that activity as Android would. waitFor is the only way time
 * passes: it idles the main looper and polls. Every built activity is kept with its controller so
 * destroy and leave can drive its lifecycle, and after each test the request queues are drained.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens as Android joins them, with the server and device stand-ins serving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TokenDevices.Adapter.class, TokenDevices.Gatt.class})
public abstract class AppRun {
    // Default phone passed to registered() and used as the key for PaymentsServer's balances and
    // card state in the tests.
    static final String PHONE = "5551234567";
    // Static, so the snapshot is taken once per JVM, at the first test's setup, before any test
    // has changed SharedState; each later setup writes these values back. Only references are
    // restored, so a list or map changed in place keeps its new contents.
    private static Map<Field, Object> initialState;

    Application app;
    // Holds the controllers of activities built through open() or next(). destroy() looks the
    // activity up here, so an activity built any other way gets a NullPointerException there.
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PaymentsServer.start();
        TokenDevices.install(app);
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : SharedState.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) initialState.put(field, field.get(null));
            }
        }
        // Restores every static field, including ones tests assign directly such as selectedDevice
        // and deviceType, so no test sees another test's device or flags.
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) entry.getKey().set(null, entry.getValue());
        // a new process: no receivers of earlier tests' screens
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Lets the requests still under way answer before the next test, as the queues run one at a time. */
    @After
    public void finishRequests() throws Exception {
        // Both queues expose their in-flight work through a private runningTasks list, read here
        // by reflection. Each queue is polled through waitFor, so a request still running after 15
        // seconds fails the test that left it behind.
        for (Object queue : new Object[]{HttpsRequestQueue.getInstance(), RequestQueue.getInstance()}) {
            Field running = queue.getClass().getDeclaredField("runningTasks");
            running.setAccessible(true);
            waitFor(() -> {
                try {
                    return ((java.util.List<?>) running.get(queue)).isEmpty();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The phone the user registered earlier. */
    void registered(String phone) {
        // Stored under key "3", which KeyGenerator's ID and KEY are built from, as ParserTest
        // shows.
        PrefsStore.putStringValue("3", phone, app);
    }

    /** A card accepted by the server and the app's mark that one is on file, as after CreditCardInfoVC. */
    void cardOnFile() {
        // Both halves are needed. PaymentTest shows the server refuses a card it has not accepted,
        // and ActivateTest shows the mark alone leads to CreditCardDeniedVC.
        PaymentsServer.acceptCard(PHONE);
        PrefsStore.putStringValue("14", "BSC", app);
    }

    /** The phone's SIM, as the user's carrier sets it. */
    void sim(String country) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /** A registered phone on the scan screen, the location permission granted, until the device shows. */
    ScanForDevicesTVC scanFor(String phone, String name) {
        registered(phone);
        // Granted before open(), because setup() runs the scan screen's create and resume at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanForDevicesTVC scan = open(ScanForDevicesTVC.class);
        // Waits until a scanned entry's ctNumber ends with name; a device TokenDevices does not
        // advertise times out after 15 seconds.
        waitFor(() -> position(scan, name) >= 0);
        return scan;
    }

    /** Taps the device on the scan screen. */
    Activity tapDevice(String phone, String name) {
        ScanForDevicesTVC scan = scanFor(phone, name);
        int position = position(scan, name);
        // getChildAt counts visible rows, so it matches the adapter position only while that row
        // is on screen without scrolling.
        scan.listView.performItemClick(scan.listView.getChildAt(position), position, position);
        return next();
    }

    /** Taps a device on the scan screen and follows the connect screen to the purchase screen. */
    Activity purchaseScreen(String phone, String name) {
        tapDevice(phone, name);
        // tapDevice's next() returns the connect screen; this second next() returns the screen the
        // connect screen routes the device to.
        return next();
    }

    /** Taps the pay button of a purchase screen and opens the screen it hands on to. */
    Activity pay(Activity screen) {
        tap(screen, R.id.btnExit);
        return next();
    }

    /** Pays and waits on the completion screen until the purchase ends, as the user does. */
    BuyAndActivateVC paid(Activity screen) {
        BuyAndActivateVC activate = (BuyAndActivateVC) pay(screen);
        waitFor(() -> activate.exitButton.isShown());
        return activate;
    }

    // Returns the index of the first scanned device whose ctNumber ends with name, or -1. Because
    // it matches a suffix, "C01" would also match "MMC01".
    static int position(ScanForDevicesTVC scan, String name) {
        for (int i = 0; i < scan.devices.size(); i++) {
            if (scan.devices.get(i).get("ctNumber").endsWith(name)) return i;
        }
        return -1;
    }

    /** Runs the main looper, and the replies of the request threads, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // Allows 15 seconds of wall-clock time. The looper is idled before each check so posted
        // tasks run first, and the 20 ms sleep lets background request threads post their replies
        // to it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Lists the requests PaymentsServer saw, to show how far the flow got before it stalled.
        throw new AssertionError("timed out; server saw " + PaymentsServer.requests());
    }

    <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start, post-create, resume and visible. The intent names the screen
        // so that getIntent() is not null inside it.
        return tracked(Robolectric.buildActivity(screen, new Intent(app, screen)).setup());
    }

    <T extends Activity> T tracked(ActivityController<T> screen) {
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The user leaves the screen and Android destroys it. */
    void destroy(Activity screen) {
        // Runs pause, stop and destroy in Android's order; only screens recorded by tracked() are
        // found.
        screens.get(screen).pause().stop().destroy();
    }

    /** The screen is left and destroyed: none of its timers or receivers may stay behind. */
    void leave(Activity screen) throws Exception {
        destroy(screen);
        // Read after destroy, so only receivers the screen failed to unregister remain. Like
        // mInstance above, this depends on the library's private field name.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        List<Object> fields = new ArrayList<>();
        // Only fields declared on the screen's own class are inspected, not inherited ones;
        // receivers or runnables held anywhere else are not seen.
        for (Field field : screen.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            fields.add(field.get(screen));
        }
        for (Object field : fields) {
            if (field instanceof BroadcastReceiver) assertFalse(screen + " listens", registered.containsKey(field));
            // Each Handler field is checked against every Runnable field of the same screen, so a
            // pending timer is caught only if its runnable is kept in a field.
            for (Object task : fields) {
                if (field instanceof Handler && task instanceof Runnable) {
                    assertFalse(screen + " keeps a timer", ((Handler) field).hasCallbacks((Runnable) task));
                }
            }
        }
    }

    /** Waits for the app to start its next screen and opens it, as Android would. */
    Activity next() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so an intent without a component,
        // such as an implicit one, is dropped and polling moves on to the next.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        try {
            Class<? extends Activity> screen = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the app's own intent, so its extras reach the new screen.
            return tracked(Robolectric.buildActivity(screen, started[0]).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the app's screens until it opens the expected one. */
    <T extends Activity> T nextUntil(Class<T> screen) {
        // Follows at most 10 screens, each waited for up to 15 seconds; the screens passed over
        // stay tracked and are never destroyed.
        for (int i = 0; i < 10; i++) {
            Activity activity = next();
            if (screen.isInstance(activity)) return screen.cast(activity);
        }
        throw new AssertionError("never reached " + screen.getSimpleName());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here.
        assertTrue(view.performClick());
    }

    /** The title of the alert the app shows, once it shows one. */
    String alertTitle() {
        // Waits until the latest dialog is an AlertDialog and is showing. A dialog left open by an
        // earlier step satisfies this at once, which is why PaymentTest dismisses each one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }
}
