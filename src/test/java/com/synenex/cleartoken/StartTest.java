/*
 * Starts from InitialScreenVC and follows the screens it opens. The phone is registered,
 * blacklisted, on an outdated app, without Bluetooth Low Energy, or facing a stopped server.
 */
package com.synenex.cleartoken;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppRun {

    @Test
    public void aRegisteredPhoneStartsOnTheScan() {
        registered(PHONE);
        open(InitialScreenVC.class);
        nextUntil(ScanForDevicesTVC.class);
    }

    @Test
    public void aPhoneWithoutBluetoothLowEnergyGoesNoFurther() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create runs; the Not Supported alert must come from it, and no next screen may
        // start.
        Robolectric.buildActivity(InitialScreenVC.class).create();
        assertEquals("Not Supported", alertTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theCloudsStillTurnAfterTheScreenIsRecreated() {
        registered(PHONE);
        // recreate destroys and rebuilds the screen; after the looper runs, the new instance must
        // still have a cloud image.
        InitialScreenVC recreated = Robolectric.buildActivity(InitialScreenVC.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(recreated.cloudImage.getDrawable());
    }

    @Test
    public void aBlacklistedPhoneIsSuspended() {
        registered("5550009999");
        open(InitialScreenVC.class);
        nextUntil(AccountSuspendedVC.class);
    }

    @Test
    public void anOutdatedAppAsksForTheUpdate() throws Exception {
        PaymentsServer.minVersion("3.90");
        registered(PHONE);
        open(InitialScreenVC.class);
        nextUntil(UpdateApp.class);
    }

    @Test
    public void anUnreachableServerOffersTryAgain() {
        // With the server stopped the start reaches InternetIssueVC, and Try Again goes back to
        // InitialScreenVC.
        PaymentsServer.stop();
        registered(PHONE);
        open(InitialScreenVC.class);
        InternetIssueVC issue = nextUntil(InternetIssueVC.class);
        tap(issue, R.id.buttonTryAgain);
        assertEquals(InitialScreenVC.class, next().getClass());
    }
}
