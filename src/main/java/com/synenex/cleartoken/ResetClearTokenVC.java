/*
 * Resets the connected device by fetching a reset token from the server and writing it to the
 * device over the shared client session. onCreate registers four local broadcast receivers and
 * then either sends the request at once or asks the session to connect first. The server reply
 * comes back through httpsHandler or httpHandler; handleToken checks it and writeResetToken turns
 * it into bytes. The session's "ConnectSuccess", "WriteSuccess", "WriteFailed" and "ConnectFailed"
 * broadcasts then drive the next step. Every exit goes through navigateTo, which cancels the
 * timeout, disconnects and unregisters the receivers before switching screens.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/// <summary>Class ResetClearTokenVC -  Simple class to reset the connected device</summary>

public class ResetClearTokenVC extends Activity {


    /**
     * Receives the result of the request sent by sendResetRequest on the HttpsRequestTask branch.
     * What 1 is treated as the server's reply text in obj and checked by handleToken. What 2 is
     * treated as a failure and leaves for the initial screen, and other codes are ignored.
     */
    Handler httpsHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    goToInitialScreen();
                    break;

            }
        }
    };

    /**
     * Same dispatch as httpsHandler, used when sendResetRequest takes the HttpRequestTask branch
     * on older API levels, so the two must be changed together.
     */
    Handler httpHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    goToInitialScreen();
                    break;

            }
        }
    };

    /**
     * Carries timeoutTask, which onCreate posts once; navigateTo and onDestroy remove it, so the
     * dialog appears only if this screen is still open when the delay runs out.
     */
    Handler timeoutHandler = new Handler();
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {

            new AlertDialog.Builder(ResetClearTokenVC.this)
                    .setTitle("Connection Error")
                    .setMessage("Unable to connect, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Leaving through the dialog goes via navigateTo, so the device
                            // connection and the receivers are torn down too.
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    /**
     * Fires on the local "WriteSuccess" broadcast after writeResetToken has handed the bytes to
     * the session; it stores 0 under preference key "10" and then moves to the device scan screen.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver()  {

        @Override

        public void onReceive(Context context, Intent intent)  {
            PrefsStore.putIntValue("10", 0,getApplicationContext());
            navigateTo(ScanForDevicesTVC.class);
        }

    };

    /**
     * On "WriteFailed" nothing is retried here; the dialog's button only returns to the initial
     * screen.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            new AlertDialog.Builder(ResetClearTokenVC.this)
                    .setTitle("Failure")
                    .setMessage("Failure to write to the device, please try again.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateTo(InitialScreenVC.class);

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }

    };

    /**
     * Fires on "ConnectSuccess", which follows a connectToDevice call from onCreate or from
     * writeResetToken. Either way a new reset request goes to the server, so a reconnect during
     * the write fetches a new token rather than reusing the one already received.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver()  {

                                                             @Override

                                                             public void onReceive(Context context, Intent intent)  {
                                                                 sendResetRequest();
                                                             }

                                                         } ;

    /**
     * On "ConnectFailed" the user can only dismiss the dialog and return to the initial screen.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {

                                                            @Override

                                                            public void onReceive(Context context, Intent intent) {

                                                                new AlertDialog.Builder(ResetClearTokenVC.this)
                                                                        .setTitle("Disconnected")
                                                                        .setMessage("Disconnected from device, please try again")
                                                                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                navigateTo(InitialScreenVC.class);

                                                                            }
                                                                        })
                                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                                        .show();

                                                            }

                                                        };




    /**
     * Single exit path. It cancels the timeout first, so its dialog cannot show over the next
     * screen, and closes the GATT connection when a shared session exists. It unregisters all four
     * receivers so later session broadcasts cannot reach this finished activity, then starts the
     * target without a transition animation and finishes this one.
     */
    void navigateTo(Class<?> name) {

        timeoutHandler.removeCallbacks(timeoutTask);
        if (SharedState.clientSession !=null){
            SharedState.clientSession.disconnectGatt();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        Intent intent= new Intent(getApplicationContext(),name);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();

    }

    /**
     * Gives the handlers' failure code a target with no arguments.
     */
    void goToInitialScreen(){
        navigateTo(InitialScreenVC.class);
    }

    /**
     * Called when the device is already ready in onCreate, or after a "ConnectSuccess" broadcast.
     * The query carries func=reset, the values stored under preference keys "3" and "4",
     * increments=0, the parameters from KeyGenerator.buildQueryString and the OS string. The reply
     * arrives in httpsHandler or httpHandler.
     */
    void sendResetRequest() {

        // Set in SharedState before the request goes out.
        SharedState.tokenRequested = true;

        // Get OS info
        String osInfo = "ANDROID-"+Build.VERSION.SDK_INT + " CT-3.86 PH-" + Build.MODEL;
        // Spaces become %20 because the string goes straight into the query, so a model name such
        // as "Pixel 7" is sent as "Pixel%207".
        osInfo = osInfo.replace(" ","%20");

        // Construct the request url
        String url = "www.service.example/services/?phone=" + PrefsStore.getStringValue("3",getApplicationContext()) + "&func=reset" +
                "&device=" + PrefsStore.getStringValue("4",getApplicationContext()) + "&increments=0";

        url += KeyGenerator.buildQueryString(getApplicationContext());
        url += "&os=" + osInfo;

        // Use https on API 21 and above
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            HttpsRequestTask task = new HttpsRequestTask(httpsHandler);
            url = "https://" + url;
            task.fetchText(url);
        }
        else {
            HttpRequestTask task = new HttpRequestTask(httpHandler);
            url = "https://" + url;
            task.fetchText(url);
        }
    }

    /**
     * Turns the server's hex text into at most 10 bytes, two characters per byte, then either
     * writes them or reconnects. For "0AFF" the loop reads "0A" and then "FF", giving 10 and 255,
     * which the cast stores as -1; the other eight bytes stay 0. An odd final character is
     * skipped, and anything past the 20th character is dropped.
     */
    void writeResetToken(String token) {
        Log.i("Resetting Device", token);
        byte[] bToken = new byte[10];

        int tokenLocation = 0;
        // Whole hex pairs only, and no more than the buffer holds.
        for (int i = 0; i + 1 < token.length() && tokenLocation < bToken.length; i += 2) {
            String command = token.substring(i, i + 2);
            // Radix 16 accepts either letter case, so "ff" and "FF" give the same byte.
            bToken[tokenLocation] = (byte) Integer.parseInt(command, 16);
            tokenLocation++;
        }

        // When the device is not ready the bytes are not kept. connectToDevice leads to
        // "ConnectSuccess", which calls sendResetRequest again, so a new token is fetched and
        // written.
        if (SharedState.deviceReady ) {
            SharedState.clientSession.writeValue(bToken, getApplicationContext());
        }
        else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
        }

    // Handle the response from the server
    void handleToken(String responseToken) {
        // A reply is accepted only if it contains "40" somewhere and is shorter than 30 characters
        // before trimming; anything else goes to InternetIssueVC. The trimmed text is kept in
        // SharedState.activationKey before the write, where ReverseTransactionVC also reads it.
        if ((responseToken.contains("40")) && responseToken.length() < 30) {
           SharedState.activationKey = responseToken.trim();
           writeResetToken(SharedState.activationKey);
        } else {
            navigateTo(InternetIssueVC.class);
        }
    }

    /**
     * Receivers are registered before any connect call so that a "ConnectSuccess" from the session
     * is not missed, and the timeout is posted only after the session check passes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_clear_token_vc);
        // Preference key "6" is set to false each time this screen opens.
        PrefsStore.putBooleanValue("6", false,getApplicationContext());

        LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));


        // Without a session or a selected device nothing can be reset. The early return also skips
        // posting the timeout, so only the dialog button leaves this screen.
        if (SharedState.clientSession == null||SharedState.selectedDevice==null) {
            new AlertDialog.Builder(ResetClearTokenVC.this)
                    .setTitle("Connection Error(B0)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        if (SharedState.deviceReady) {
            sendResetRequest();
        }
        else{
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }



        // The delay is in milliseconds, so the connection error dialog appears 100 seconds after
        // start unless navigateTo or onDestroy has removed it first.
        timeoutHandler.postDelayed(timeoutTask, 100000);

    }

    /**
     * Repeats navigateTo's receiver and timeout cleanup for when the activity is destroyed some
     * other way; unlike navigateTo, it does not disconnect the session.
     */
    @Override
    protected void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        super.onDestroy();
    }
}
