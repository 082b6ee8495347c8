package com.synenex.cleartoken;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppRun {

    @Test
    public void theDevicesNearbyAreListedAndATapConnects() throws Exception {
        Activity connect = tapDevice(PHONE, "MHR00");
        assertEquals(ConnectDeviceVC.class, connect.getClass());
        // Key "5" holds the colour of the tapped device, AMBER for MHR00.
        assertEquals("AMBER", PrefsStore.getStringValue("5", app));
        assertEquals("MHR00", text(connect, R.id.textViewNumber));
    }

    @Test
    public void everyDeviceOfTheDataFileShowsInItsColour() throws Exception {
        registered(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanForDevicesTVC scan = open(ScanForDevicesTVC.class);
        int count = PaymentsServer.devices().length();
        waitFor(() -> scan.devices.size() == count);
        assertTrue(scan.devices.toString().contains(" FF...BAD05"));
        waitFor(() -> PrefsStore.getIntValue("17", app) == 3);
    }

    @Test
    public void leavingMidScanOpensNothingLater() {
        registered(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen is created, started and resumed without running the looper, so back and
        // destroy come before any of the scan's posted work runs.
        ScanForDevicesTVC scan = tracked(Robolectric.buildActivity(ScanForDevicesTVC.class).create().start().resume());
        scan.onBackPressed();
        destroy(scan);
        int found = scan.devices.size();
        // sendBroadcastSync delivers at once, so a receiver still registered after destroy would
        // add the device here.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("found_device").putExtra("message", "VSM04"));
        assertEquals(found, scan.devices.size());
        // Sixteen seconds on the main looper let any delayed step run; none of them may start a
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTheLocationPermissionNoScanStarts() {
        registered(PHONE);
        ScanForDevicesTVC scan = open(ScanForDevicesTVC.class);
        // Delivers a denied answer for the location permission directly, as if the user had
        // refused.
        scan.onRequestPermissionsResult(41, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(SharedState.clientSession);
        assertEquals("Search again", scan.messageView.getText().toString());
    }

    @Test
    public void aFaultyDeviceIsRefused() {
        Activity denied = tapDevice(PHONE, "BAD05");
        assertEquals(DeniedMessageVC.class, denied.getClass());
        assertTrue(text(denied, R.id.lblDeniedMessage).startsWith("This device must be returned"));
    }

    @Test
    public void refusingBluetoothOpensBluetoothRequired() {
        registered(PHONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanForDevicesTVC scan = open(ScanForDevicesTVC.class);
        // Answers the request the scan started with RESULT_CANCELED, as a user refusing to turn
        // Bluetooth on would.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothRequiredVC.class, next().getClass());
    }
}
