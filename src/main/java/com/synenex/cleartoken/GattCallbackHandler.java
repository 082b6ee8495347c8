/*
 * Turns the connection events of one GATT client into the shared state and local broadcasts that
 * the screens listen for. On connect it stores the client in SharedState.gattConnection and starts
 * service discovery; discovery then enables notifications and, once the notification descriptor
 * write is started, sets SharedState.deviceReady and sends "ConnectSuccess". Replies that the
 * device pushes on a characteristic are mapped to "WriteSuccess" or "WriteFailed". The
 * constructor's Context is used for every broadcast and for reconnecting, and a new instance is
 * built for each connection attempt.
 */
package com.synenex.cleartoken;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class GattCallbackHandler {

    Context context;

    GattCallbackHandler(Context context) {
        this.context = context;
    }

    /**
     * Created together with the handler; BleManager.connectToDevice and the retry below pass this
     * object to connectGatt.
     */
    final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // The connected client replaces whatever SharedState.gattConnection held, so
                    // later writes through BleManager go to it. The discoverServices result is
                    // only logged; the outcome arrives in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        SharedState.gattConnection = gatt;
                        Log.i("mGattCallback", "STATE_CONNECTED");
                        Log.i("mGattCallback", "Attempting to start service discovery:" + SharedState.gattConnection.discoverServices());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A dropped client is done with; each retry or reconnect opens a new one.
                        gatt.close();
                        // Status 133 is a generic GATT error; retry the connection
                        if (status == 133) {
                            // The retry repeats for each further 133 without any broadcast, so the
                            // screen hears nothing until a connection forms or fails with another
                            // status.
                            SharedState.selectedDevice.connectGatt(context, false, new GattCallbackHandler(context).gattCallback);
                        } else {
                            // A clean disconnect (status GATT_SUCCESS) clears deviceReady
                            // silently; only an error status is passed on to listeners as
                            // "ConnectFailed".
                            SharedState.deviceReady = false;
                            Log.i("mGattCallback", "STATE_DISCONNECTED");
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                Intent intent = new Intent("ConnectFailed");
                                intent.putExtra("message", "DISCONNECTED");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Notification is enabled locally on every characteristic of every service,
                    // but only the target characteristic's descriptor is written to the device.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        for (BluetoothGattService gattService : gattServices) {
                            List<BluetoothGattCharacteristic> characteristics;
                            characteristics = gattService.getCharacteristics();
                            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                                // UUID.toString gives lowercase hex, so it is upper-cased before
                                // being compared with the literal.
                                final String uuid = bluetoothGattCharacteristic.getUuid().toString().toUpperCase();
                                gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                                if (uuid.equals("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C")) {
                                    List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
                                    int writeIndicator = 0;
                                    for (BluetoothGattDescriptor descriptor : descriptors) {
                                        // Only the first descriptor is written
                                        if (writeIndicator == 0) {
                                            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // deviceReady and "ConnectSuccess" follow the call
                                                // that starts the descriptor write, not its
                                                // completion. If the characteristic has no
                                                // descriptors, or if setValue or writeDescriptor
                                                // returns false, nothing is broadcast and the screen
                                                // keeps waiting.
                                                if (gatt.writeDescriptor(descriptor)) {
                                                    SharedState.deviceReady = true;
                                                    Log.i("onServicesDiscovered", "All steps completed");
                                                    Intent intent = new Intent("ConnectSuccess");
                                                    intent.putExtra("message", "CONNECTED");
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                }
                                            }
                                            writeIndicator = 1;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A failed discovery is reported with the same "ConnectFailed" intent as
                        // an error disconnect.
                        Log.i("onServicesDiscovered", "NOT GATT_SUCCESS");
                        Intent intent = new Intent("ConnectFailed");
                        intent.putExtra("message", "DISCONNECTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                // A nine-byte value is stored as an 18-character upper-case hex string under key
                // "15" and counts as success. Any other value is judged by bytes 0 and 2, so it
                // must hold at least three bytes: byte 2 equal to 0x01 gives "WriteSuccess" with
                // "SUCCESS", 0x03 gives "WriteSuccess" but with message "FAILED", and anything
                // else gives "WriteFailed". Exactly one intent is broadcast per notification.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    byte[] value = characteristic.getValue();
                    Intent intent;
                    if (value != null) {
                        if (value.length == 9) {
                            StringBuilder builder = new StringBuilder();
                            for (byte aValue : value) {
                                // %02X pads each byte to two digits and formats a byte as
                                // unsigned, so 0x0A prints as "0A" and -1 prints as "FF".
                                builder.append(String.format("%02X", aValue));
                            }
                            System.out.println(builder.toString());
                            PrefsStore.putStringValue("15", builder.toString(), context);
                            intent = new Intent("WriteSuccess");
                            intent.putExtra("message", "SUCCESS");
                        } else {
                            if (value[0] == (byte) 0x52 && value[2] == 0x01) {
                                intent = new Intent("WriteSuccess");
                                intent.putExtra("message", "SUCCESS");
                            } else {
                                if (value[0] == (byte) 0x52 && value[2] == 0x03) {
                                    intent = new Intent("WriteSuccess");
                                } else {
                                    intent = new Intent("WriteFailed");
                                }
                                intent.putExtra("message", "FAILED");
                            }
                        }
                    } else {
                        intent = new Intent("WriteFailed");
                        intent.putExtra("message", "FAILED");
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            };

}
