package com.synenex.cleartoken;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppRun {

    @Test
    public void theDevicesNearbyAreListedAndATapConnects() throws Exception {
        Activity connect = tapDevice(PHONE, "MHR00");
        assertEquals(ConnectDeviceVC.class, connect.getClass());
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
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothRequiredVC.class, next().getClass());
    }
}
