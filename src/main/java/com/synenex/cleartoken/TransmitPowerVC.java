/*
 * Lets the user pick a low, medium or high transmit power and writes it to the selected BLE device
 * in one pass, then closes. A power button stores a two-digit level and starts a connection
 * through SharedState.clientSession. "ConnectSuccess" then triggers a token request to a web
 * service, and the eight-character reply is appended to a fixed command and the level; the
 * resulting eight bytes are written through BleManager.writeValue. Results arrive as local
 * broadcasts and are shown through two hidden buttons whose click handlers build the success or
 * failure dialog. Dismissing either dialog disconnects, unregisters the receivers and finishes the
 * activity.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TransmitPowerVC extends Activity {

    Button lowButton, mediumButton, highButton, failedAlertButton, successAlertButton;
    /**
     * Set to "00", "01" or "02" by the power buttons before any connection starts;
     * writeTransmitPower reads it after the token arrives.
     */
    String powerLevel = "";

    /**
     * Both handlers are created with the activity and use its thread's looper, so their results
     * can touch views. A message with what 1 carries the reply text in obj; what 2 means the
     * request failed.
     */
    Handler httpsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    handleCodeReceived((String) message.obj);
                    break;
                case 2:
                    showWriteFailure();
                    break;
            }
        }
    };

    /**
     * Used instead of httpsHandler below Lollipop, and handles messages the same way.
     */
    Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    handleCodeReceived((String) message.obj);
                    break;
                case 2:
                    showWriteFailure();
                    break;
            }
        }
    };

    /**
     * Each receiver maps one broadcast to the next step: write results and connection failures
     * open a dialog by clicking a hidden button, and a successful connection starts the token
     * request.
     */
    private BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            successAlertButton.callOnClick();
        }
    };

    private BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            failedAlertButton.callOnClick();
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            requestToken();
        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            failedAlertButton.callOnClick();
        }
    };

    /**
     * Guards against reaching here with no BLE session or no device, in which case BleManager
     * cannot connect; the dialog's button leaves the screen.
     */
    void connectToDevice() {
        if (SharedState.clientSession == null || SharedState.selectedDevice == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unregisterAndFinish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        SharedState.clientSession.connectToDevice(getApplicationContext());
    }

    /**
     * Drops the device connection first so that no link stays open, then stops listening before
     * finishing; onDestroy unregisters the same four receivers again.
     */
    void unregisterAndFinish() {
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(failedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(successReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver);
        finish();
    }

    void showWriteFailure() {
        failedAlertButton.callOnClick();
    }

    /**
     * Runs on "ConnectSuccess". With the device ready, it asks the service for a token, sending
     * the value stored under "4", the KeyGenerator query string and an OS description; the reply
     * reaches handleCodeReceived through whichever handler matches the request class. Without a
     * ready device it only starts another connection attempt, and the next "ConnectSuccess" calls
     * this again.
     */
    void requestToken() {
        if (SharedState.deviceReady) {
            String androidVersion = "ANDROID-" + Build.VERSION.SDK_INT + " CT-3.86 PH-" + Build.MODEL;
            // Spaces are not sent raw in the query, so "ANDROID-30 CT-3.86 PH-ABC 1" becomes
            // "ANDROID-30%20CT-3.86%20PH-ABC%201"; no other character is encoded.
            androidVersion = androidVersion.replace(" ", "%20");
            String tokenURLString = "www.app-services.example/services/MoreServices.aspx?func=justAToken&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext()) + "&os=" + androidVersion;
            System.out.println("URLString = " + tokenURLString);
            // Both branches use an https address; only the request class differs by OS level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new HttpRequestTask(httpHandler).fetchText("https://" + tokenURLString);
            } else {
                new HttpsRequestTask(httpsHandler).fetchText("https://" + tokenURLString);
            }
        } else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
    }

    /**
     * Parses two hex characters per byte into a fixed eight-byte array, so the input must be
     * exactly 16 hex digits: "400606" + "01" + "1A2B3C4D" gives 0x40, 0x06, 0x06, 0x01, 0x1A,
     * 0x2B, 0x3C, 0x4D. An odd length makes substring throw, more than 16 digits run past the
     * array, and fewer leave trailing zero bytes.
     */
    void writeHexValue(String hexValue) {
        Log.i("Transmit Power Token", hexValue);
        byte[] bytes = new byte[8];
        int u = 0;
        for (int i = 0; i < hexValue.length(); i = i + 2) {
            String str = hexValue.substring(i, i + 2);
            bytes[u] = (byte) Integer.parseInt(str, 16);
            u++;
        }
        // If the device is no longer ready, these bytes are dropped and only a reconnect starts;
        // the value is rebuilt from a fresh token when "ConnectSuccess" arrives again.
        if (SharedState.deviceReady) {
            SharedState.clientSession.writeValue(bytes, getApplicationContext());
        } else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
    }

    /**
     * Only an eight-character reply is taken as a token; any other length is shown as a write
     * failure.
     */
    void handleCodeReceived(String tokenReceived) {
        if (tokenReceived.length() == 8) {
            SharedState.curToken = tokenReceived.trim();
            writeTransmitPower();
        } else {
            showWriteFailure();
        }
    }

    /**
     * Six command digits, two level digits and eight token digits make the 16 hex digits that
     * writeHexValue expects.
     */
    void writeTransmitPower() {
        String powerCommand = "400606";
        String str = powerCommand + powerLevel + SharedState.curToken;
        writeHexValue(str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit_power_vc);

        lowButton = (Button) findViewById(R.id.buttonLow);
        lowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the chosen button and hiding the others keeps a second level from
                // being picked while this one is in progress.
                lowButton.setEnabled(false);
                mediumButton.setVisibility(View.INVISIBLE);
                highButton.setVisibility(View.INVISIBLE);
                powerLevel = "00";
                connectToDevice();
            }
        });

        mediumButton = (Button) findViewById(R.id.buttonMedium);
        mediumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediumButton.setEnabled(false);
                lowButton.setVisibility(View.INVISIBLE);
                highButton.setVisibility(View.INVISIBLE);
                powerLevel = "01";
                connectToDevice();
            }
        });

        highButton = (Button) findViewById(R.id.buttonHigh);
        highButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highButton.setEnabled(false);
                lowButton.setVisibility(View.INVISIBLE);
                mediumButton.setVisibility(View.INVISIBLE);
                powerLevel = "02";
                connectToDevice();
            }
        });

        successAlertButton = (Button) findViewById(R.id.buttonAlertSuccess);
        // This button and failedAlertButton stay invisible; the receivers call callOnClick on
        // them, so every result path shows its dialog through one click handler each.
        successAlertButton.setVisibility(View.INVISIBLE);
        successAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(TransmitPowerVC.this)
                        .setTitle("Write Success")
                        .setMessage("Transmit Power written successfully.")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregisterAndFinish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        failedAlertButton = (Button) findViewById(R.id.buttonAlertFailed);
        failedAlertButton.setVisibility(View.INVISIBLE);
        failedAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(TransmitPowerVC.this)
                        .setTitle("Write Failed")
                        .setMessage("Failure to write to the device, exiting.")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregisterAndFinish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        PrefsStore.putBooleanValue("6", false, getApplicationContext());

        // The receivers are registered before the session check, so the error dialog's
        // unregisterAndFinish always has them to remove.
        LocalBroadcastManager.getInstance(this).registerReceiver(successReceiver, new IntentFilter("WriteSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(failedReceiver, new IntentFilter("WriteFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectReceiver, new IntentFilter("ConnectSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));

        if (SharedState.clientSession == null || SharedState.selectedDevice == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Connection Error(B0)")
                    .setMessage("Error connecting, exiting...")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unregisterAndFinish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the unregistering done in unregisterAndFinish and covers exits that skip the
        // dialogs, such as leaving with the back button.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(failedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(successReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver);
        super.onDestroy();
    }
}
