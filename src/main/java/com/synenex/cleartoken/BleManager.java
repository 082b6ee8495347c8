/*
 * Finds nearby BLE devices that advertise one service UUID, records each newly named one in
 * SharedState, and drives the GATT connection and characteristic writes for the rest of the app.
 * The constructor publishes the instance as SharedState.clientSession and then either asks the
 * user to turn Bluetooth on or starts scanning at once. The scan callback fills
 * SharedState.scannedRecords and scannedDevices and announces each find with a local
 * "found_device" broadcast. connectToDevice opens a connection whose callbacks live in
 * GattCallbackHandler, which stores the live client in SharedState.gattConnection; writeValue and
 * disconnectGatt both work on that stored client, so they depend on a connect having succeeded
 * first.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.UUID;

public class BleManager {

    BluetoothAdapter bluetoothAdapter;
    Activity activity;

    /**
     * Stores itself as the shared client session before anything else, so activities can reach it
     * even while Bluetooth still has to be switched on. When the adapter is missing or off, the
     * enable request goes through the given activity with request code 41 and no scan starts here;
     * when it is on, scanning begins immediately.
     */
    BleManager(Context ctActivity, Activity activity) {

       this.activity = activity;

        final BluetoothManager bluetoothManager = (BluetoothManager) ctActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        SharedState.clientSession = this;
        Log.i("BLEManager", "Constructor");
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 41);
        } else {
            startScan();
        }
    }

    /**
     * Each call builds a fresh GattCallbackHandler bound to the given context; that handler, not
     * this method, saves the resulting connection once it reports connected.
     * SharedState.selectedDevice must already be set.
     */
    void connectToDevice(Context context) {
        Log.i("BLEManager", "connectToDevice()");
        SharedState.selectedDevice.connectGatt(context, false, new GattCallbackHandler(context).gattCallback);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * Start scanning for BLE devices.
     */
    void startScan() {

        // Only advertisers of this service UUID reach scanCallback; writeValue later looks up the
        // same UUID as the service on the connected device.
        UUID[] serviceUUIDs = {UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5")};
        bluetoothAdapter.startLeScan(serviceUUIDs, scanCallback);
        Log.i("BLEManager", "startLeScan invoked");
    }

    void disconnectGatt() {
        Log.i("BLEManager", "connectToDevice()");
        // Clearing the shared field after close makes a second call a no-op.
        if (SharedState.gattConnection != null) {
            SharedState.gattConnection.disconnect();
            SharedState.gattConnection.close();
            SharedState.gattConnection = null;
        }
    }


    /**
     * To stop scanning.
     */
    void stopScan() {

        // With no adapter or with Bluetooth off there is no scan to stop, so this returns without
        // touching scanCallback.
        if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
            return;
        }
        bluetoothAdapter.stopLeScan(scanCallback);


        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("BLEManager", "stopScanning");

    }

    /**
     * Rebuilt for every named device the scan reports, so it only ever holds the latest one.
     */
    HashMap<String, String> deviceRecord;

    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    Log.i("onLeScan", device.toString());
                    Log.i("onLeScan", device.getName() + "");

                    // Unnamed devices are ignored. Duplicates are judged by name alone: HashMap
                    // equality compares contents, so a second device advertising an already-seen
                    // name is skipped even with a different address. The two shared lists grow
                    // together, so index n of scannedRecords matches index n of scannedDevices.
                    if (device.getName() != null) {
                        deviceRecord = new HashMap<>();
                        deviceRecord.put("ctNumber", device.getName());
                        if (!SharedState.scannedRecords.contains(deviceRecord)) {
                            SharedState.scannedRecords.add(deviceRecord);
                            SharedState.scannedDevices.add(device);
                            Intent intent = new Intent("found_device");
                            // The address is compared upper-cased; when it equals the all-FF value
                            // the shown name gets a " FF..." prefix, otherwise the bare name is
                            // sent.
                            String message = device.getAddress().toUpperCase().equals("FF:FF:FF:FF:FF:FF") ? " FF..." + device.getName() : device.getName();
                            intent.putExtra("message", message);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                }
            };


    /**
     * Writes the given bytes to the target characteristic on SharedState.gattConnection, which
     * must already be set or the service lookup fails. A missing service, a missing characteristic
     * or a rejected write each end in a "WriteFailed" broadcast with its own message; nothing here
     * reports success, which instead arrives from the device through
     * GattCallbackHandler.onCharacteristicChanged.
     */
    void writeValue(byte[] characteristicValue, Context context) {
        Intent intent;
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        BluetoothGattService tempService;
        //get the custom service object
        tempService = SharedState.gattConnection.getService(UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5"));
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        if (tempService == null) {
            intent = new Intent("WriteFailed");
            intent.putExtra("message", "Service is null");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }

        // write to characteristic
        BluetoothGattCharacteristic tempCharacteristic;
        tempCharacteristic = tempService.getCharacteristic(UUID.fromString("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C"));
        if (tempCharacteristic == null) {
            intent = new Intent("WriteFailed");
            intent.putExtra("message", "Characteristic is null");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }
        tempCharacteristic.setValue(characteristicValue);
        try {
            Thread.sleep(200);
            // A false result means the stack did not start the write; true only means it was
            // started, not that the device accepted it.
            boolean value = SharedState.gattConnection.writeCharacteristic(tempCharacteristic);
            Thread.sleep(200);
            if (!value) {
                intent = new Intent("WriteFailed");
                intent.putExtra("message", "FAILED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
