/*
 * Covers two low-level paths. heardAfter feeds a raw notification value to a new
 * GattCallbackHandler's callback and returns the first WriteSuccess or WriteFailed broadcast it
 * produces, so each assertion ties one byte pattern to its outcome. The queue tests send several
 * HttpsRequestTask fetches at once. They check that the replies come back in the order sent, and
 * that a failing request does not stop the ones queued behind it.
 */
package com.synenex.cleartoken;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** GattCallbackHandler's reading of the device's notifications, and the request queues' order. */
public class NotificationTest extends AppRun {

    String heardAfter(int... notification) {
        // Takes ints so literals above 0x7F need no casts; each one is narrowed to a byte.
        byte[] value = new byte[notification.length];
        for (int i = 0; i < value.length; i++) value[i] = (byte) notification[i];
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("WriteSuccess");
        filter.addAction("WriteFailed");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Uses a random UUID with zero properties and permissions, so the outcome must depend on
        // the value alone. The gatt argument below is null, so the callback must not use it on
        // this path.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(value);
        new GattCallbackHandler(app).gattCallback.onCharacteristicChanged(null, characteristic);
        // The broadcast may arrive through the main looper, so this polls. Only the first action
        // heard is returned, and the receiver is removed so that later calls start empty.
        waitFor(() -> !heard.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return heard.get(0);
    }

    @Test
    public void aNotificationDecidesTheWrite() {
        assertEquals("WriteSuccess", heardAfter(0x52, 0x01, 0x01));
        assertEquals("WriteSuccess", heardAfter(0x52, 0x06, 0x03));
        assertEquals("WriteFailed", heardAfter(0x52, 0x01, 0x02));
        assertEquals("WriteFailed", heardAfter(0x4E, 0x01, 0x01));
        // A longer notification also succeeds, and its bytes are stored under "15" as uppercase
        // hex, as the next assertion shows.
        assertEquals("WriteSuccess", heardAfter(0x52, 0x05, 0x09, 0x00, 0x00, 0x7B, 0x00, 0x00, 0x02));
        assertEquals("52050900007B000002", PrefsStore.getStringValue("15", app));
    }

    @Test
    public void requestsAnswerOneAtATimeInTheOrderMade() {
        List<String> answers = new ArrayList<>();
        registered(PHONE);
        // Three fetches are made back to back; the expected string shows the replies come in the
        // order made, each cut to its first two characters.
        for (String func : new String[]{"getCreditsAccounts", "exchangebalance", "transactionHistory"}) {
            new HttpsRequestTask(new android.os.Handler() {
                @Override
                public void handleMessage(android.os.Message message) {
                    // Only messages with what == 1 count as answers; all others are ignored.
                    if (message.what == 1) answers.add(func + ":" + message.obj.toString().substring(0, 2));
                }
            }).fetchText("https://www.service.example/services/MoreServices.aspx?func=" + func + "&phone=" + PHONE);
        }
        waitFor(() -> answers.size() == 3);
        assertEquals("[getCreditsAccounts:{\", exchangebalance:20, transactionHistory:{\"]", answers.toString());
    }

    @Test
    public void aRequestThatThrowsLetsTheNextOneRun() {
        List<Object> answers = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message message) {
                if (message.what == 1) answers.add(message.obj);
            }
        };
        new HttpsRequestTask(handler).fetchText("http://www.payments.example/MinAndroid.aspx");
        new HttpsRequestTask(handler).fetchText("https://www.payments.example/MinAndroid.aspx");
        // One answer is enough for this wait. Because the queue runs one task at a time, the https
        // fetch can answer only after the http fetch ahead of it has ended.
        waitFor(() -> answers.size() == 1);
    }
}
