/*
 * Checks where ConnectDeviceVC and ConnectDeviceNewVC send the user for each device, and how they
 * behave without a session. Each route goes through tapDevice, which must land on the connect
 * screen, and then next() for the screen it starts. Every device checked therefore registers the
 * phone again and opens a fresh scan screen. The last test blocks HttpsRequestQueue with a task to
 * show that ConnectDeviceNewVC waits for the device's info before it routes.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppRun {
    /**
     * A second phone whose PaymentsServer balances send credit devices to the not-enough screens.
     */
    static final String NO_CREDITS = "5559876543";

    /**
     * tapDevice must return the connect screen; the class of the screen after it is the route.
     */
    Class<? extends Activity> routeOf(String phone, String device) {
        assertTrue(tapDevice(phone, device) instanceof ConnectDeviceVC);
        return next().getClass();
    }

    @Test
    public void eachDeviceTypeRoutesToItsScreen() {
        // LinkedHashMap keeps the order listed, so a failure reports the first device that routes
        // wrongly, named by the assertion message.
        Map<String, Class<?>> routes = new LinkedHashMap<>();
        routes.put("MHR00", AccountValidationVC.class);
        routes.put("MMC01", PurchaseMeterCreditsVC.class);
        routes.put("MDY02", PurchaseMeterDailyVC.class);
        routes.put("MDC03", PurchaseMeterDailyCreditsVC.class);
        routes.put("VSM04", PurchaseVendingSecondsVC.class);
        routes.put("VSC05", PurchaseVendingSecondsCreditsVC.class);
        routes.put("VSX06", PurchaseVendingSecondsExchange.class);
        routes.put("PCM07", PurchaseCoinPulseVC.class);
        routes.put("PCC08", PurchaseCoinPulseCreditsVC.class);
        routes.put("PVM09", PurchaseCoinPulseVendingVC.class);
        routes.put("PVC10", PurchaseCoinPulseVendingCreditsVC.class);
        routes.put("TIER1", TieredPricingVC.class);
        routes.put("CHAN2", ChannelTVC.class);
        routes.put("EXCH3", ExchangePrototype.class);
        for (Map.Entry<String, Class<?>> route : routes.entrySet()) {
            assertEquals(route.getKey(), route.getValue(), routeOf(PHONE, route.getKey()));
        }
    }

    @Test
    public void shortCreditsRouteToTheNotEnoughScreens() {
        assertEquals(NotEnoughCreditsVC.class, routeOf(NO_CREDITS, "MMC01"));
        assertEquals(NotEnoughCreditsExchange.class, routeOf(NO_CREDITS, "VSC05"));
        assertEquals(NotEnoughExchange.class, routeOf(NO_CREDITS, "VSX06"));
        // PCT11 differs: with no credits it routes to TransitionMenuVC rather than to a not-enough
        // screen.
        assertEquals(TransitionMenuVC.class, routeOf(NO_CREDITS, "PCT11"));
    }

    @Test
    public void aDeviceThatAsksForAnAuditGetsTheCoinCountFirst() {
        assertEquals(PurchaseVendingSecondsVC.class, routeOf(PHONE, "IAUD4"));
        // The first write to the device, made before any purchase, must start with the three
        // asserted bytes, and the reply fills SharedState's coinAudit and tokenAudit.
        byte[] audit = TokenDevices.received("IAUD4").get(0);
        assertArrayEquals(new byte[]{0x40, 0x05, 0x09}, new byte[]{audit[0], audit[1], audit[2]});
        assertEquals("100", SharedState.coinAudit);
        assertEquals("0", SharedState.tokenAudit);
    }

    @Test
    public void withoutASessionTheConnectScreenShowsTheErrorWithoutCrashing() {
        registered(PHONE);
        open(ConnectDeviceVC.class);
        // The screen is opened without scanning, so no device is selected; the error alert must
        // show and the screen must not crash.
        assertEquals("Connection Error(1)", alertTitle());
    }

    @Test
    public void leavingTheConnectScreenLetsGoOfItsTimeoutAndReceivers() throws Exception {
        registered(PHONE);
        leave(open(ConnectDeviceVC.class));
    }

    @Test
    public void theNewConnectScreenRoutesOnceWithASessionAndTheDevicesInfo() throws Exception {
        registered(PHONE);
        // A device name stored under key "4" is not a session on its own: the error still shows
        // and no screen is started.
        PrefsStore.putStringValue("4", "VSC05", app);
        ConnectDeviceNewVC withoutSession = open(ConnectDeviceNewVC.class);
        assertEquals("Connection Error(1)", alertTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
        leave(withoutSession);

        ScanForDevicesTVC scan = scanFor(PHONE, "VSC05");
        // Sets up what a connect would leave behind: the selected device, device type "T", the
        // value under "22", and a CreditFee of 100 on the server.
        SharedState.selectedDevice = SharedState.scannedDevices.get(position(scan, "VSC05"));
        SharedState.deviceType = "T";
        PrefsStore.putStringValue("22", "20.00", app);
        PaymentsServer.set("VSC05", "CreditFee", 100);
        CountDownLatch infoHeld = new CountDownLatch(1);
        // HttpsRequestQueue runs one task at a time, so this task, blocked on the latch, holds
        // back any device-info request the new screen queues. The task must report itself
        // finished, or the queue would never move on.
        HttpsRequestQueue.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    infoHeld.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                HttpsRequestQueue.getInstance().onTaskFinished(this);
            }
        });
        try {
            open(ConnectDeviceNewVC.class);
            // While the info is held back, a ConnectSuccess broadcast must not start a screen,
            // because routing waits for both.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("ConnectSuccess"));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Counted down in finally so a failed assertion still frees the queue; otherwise
            // finishRequests would wait out its full 15 seconds.
            infoHeld.countDown();
        }
        // Once the queue is freed, the screen routes to NotEnoughCreditsExchange, given the
        // CreditFee of 100 set above.
        assertEquals(NotEnoughCreditsExchange.class, next().getClass());
    }
}
