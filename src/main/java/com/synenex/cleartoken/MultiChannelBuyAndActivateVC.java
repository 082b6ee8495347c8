/*
 * Runs a purchase-and-activation session with a device over Bluetooth. On start it either asks the
 * server for an activation key, if SharedState marks the device ready, or opens a connection whose
 * outcome arrives as local broadcasts. A successful connection triggers requestActivation, and the
 * server's reply comes back through a Handler to handleServerResponse. That method either routes
 * to a denial or error screen, or decodes the returned hex key and writes it through
 * SharedState.clientSession. A "WriteSuccess" broadcast ends the session and shows the completion
 * state; data moves through static SharedState fields and PrefsStore keys.
 */
package com.synenex.cleartoken;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MultiChannelBuyAndActivateVC extends AppCompatActivity {

    /**
     * Counts "ConnectFailed" broadcasts for the life of this activity. It is never reset, so the
     * retry limit covers all reconnect attempts together.
     */
    private int disconnectCount = 0;
    TextView authorizingLabel;
    TextView closingMessageLabel;
    TextView numberLabel;
    TextView locationLabel;
    ImageView topImage;
    ProgressBar progressBar;
    TextView exitLabel;
    ImageButton exitButton;

    /**
     * Receives results from the HTTPS request task: what 1 carries the reply text in obj, and what
     * 2 signals a failed connection. The no-argument Handler binds to the looper of the thread
     * that builds the activity, so the callbacks run there.
     */
    Handler httpsHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String text = (String)message.obj;
                    handleServerResponse(text);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Same dispatch as httpsHandler, used by the request task chosen on SDK levels below LOLLIPOP.
     */
    Handler httpHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String text = (String)message.obj;
                    handleServerResponse(text);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Leaves this screen for myClass. The device link is dropped and all four receivers are
     * removed first, so no late broadcast reaches a finishing activity; then the target starts
     * without animation and this one finishes.
     */
    void switchActivity(Class myClass) {
        if (SharedState.clientSession!=null) {
            SharedState.clientSession.disconnectGatt();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        startActivity(new Intent(getApplicationContext(), myClass));
        overridePendingTransition(0, 0);
        finish();
    }
    /**
     * Only shows a long toast. No navigation happens, and this method does not clear
     * SharedState.tokenRequested.
     */
    void showConnectionError() {
        CharSequence text = "Error connecting to vendor-service.example";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }
    /**
     * The flag is set before the request starts, so a second caller returns at once. Both onCreate
     * and connectSuccessReceiver can reach this method.
     */
    void requestActivation() {
        if (SharedState.tokenRequested) return;
        SharedState.tokenRequested = true;

        String strOS = "ANDROID-"+  Build.VERSION.SDK_INT +" CT-3.86 PH-" + Build.MODEL  ;
        String phoneNumber;
        phoneNumber = PrefsStore.getStringValue("3", getApplicationContext());

        // Only spaces are escaped, so a model such as "Pixel 5" is sent as "Pixel%205".
        strOS  = strOS.replace(" ","%20");
        // The query carries PrefsStore keys "3" and "4", the purchase values from SharedState and
        // the text from KeyGenerator.buildQueryString. That text is inserted with no separator of
        // its own between chnl and "&os=".
        String strURL = "www.vendor-service.example/services/?phone=" + phoneNumber + "&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&increments=" + SharedState.incrementsBought + "&fee=" + SharedState.fee  + "&chnl=" + SharedState.channelName + KeyGenerator.buildQueryString(getApplicationContext()) + "&os=" + strOS;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpsTask = new HttpsRequestTask(httpsHandler);
            httpsTask.fetchText("https://" + strURL );
        } else {
            HttpRequestTask httpTask = new HttpRequestTask(httpHandler);
            httpTask.fetchText("https://" + strURL);
        }

    }
    /**
     * Turns the server's hex key into at most 10 bytes and writes them to the device. If
     * SharedState.deviceReady is false, it only starts a connection, and the bytes are not written
     * in this call.
     */
    void sendToken(String token) {
        byte[] value = new byte[10];
        int i = 0;
        int idx = 0;
        String byteVal;

        Log.i("Sending the token", token);
        // The token is a hex string; each pair of characters is one byte
        while (i + 1 < token.length() && idx < value.length) {
            // The loop stops after 10 bytes or when fewer than two characters remain. An odd
            // trailing character is dropped, and a shorter key leaves the rest of the array zero.
            // For example, "0AFF" gives 10 and then 255, which the byte cast stores as -1.
            byteVal = token.substring(i, i + 2);
            value[idx] = (byte)Integer.parseInt(byteVal, 16);
            idx++;
            i += 2;
        }
        if (SharedState.deviceReady) {
            SharedState.clientSession.writeValue(value, getApplicationContext());
        } else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
    }
    /**
     * Routes on substrings of the reply, and the first match wins, so the order of checks matters.
     * Each denial message is stored under PrefsStore key "13" before DeniedMessageVC starts; a
     * reply matching nothing falls through to InternetIssueVC.
     */
    void handleServerResponse(String text) {
        Class myClass = InternetIssueVC.class;
        if (text.contains("NOT_AUTHORIZED")) {
            PrefsStore.putStringValue("13","The phone number tied to this account is NOT AUTHORIZED to connect to this clear token device.",getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("DEVICE_NOT_CONFIGURED")) {
            PrefsStore.putStringValue("13","The device is not configured properly in the database.",getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("DEVICE_NOT_FOUND")) {
            PrefsStore.putStringValue("13","The device is not in the database.",getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("DISPLAY:")) {
            PrefsStore.putStringValue("13",text,getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("PHONE_NUMBER_FORMAT_INVALID")) {
            PrefsStore.putStringValue("13","Invalid phone number.",getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("<a href")) {
            PrefsStore.putStringValue("13",text,getApplicationContext());
            myClass = DeniedMessageVC.class;
        } else if (text.contains("40") && text.length() < 30) {
            SharedState.activationKey = text.trim();
            sendToken(SharedState.activationKey);
            return;
        }
        switchActivity(myClass);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_channel_buy_and_activate_vc);
        // Resets PrefsStore key "6" to false each time this screen is created.
        PrefsStore.putBooleanValue("6", false, getApplicationContext());
        topImage = (ImageView)findViewById(R.id.imgTop);
        authorizingLabel = (TextView)findViewById(R.id.lblAuthorizing);
        numberLabel = (TextView)findViewById(R.id.lblNumber);
        locationLabel = (TextView)findViewById(R.id.lblLocation);
        progressBar = (ProgressBar)findViewById(R.id.spinner);
        exitLabel = (TextView)findViewById(R.id.lblExit);
        exitButton = (ImageButton)findViewById(R.id.btnExit);
        exitLabel.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        closingMessageLabel = (TextView) findViewById(R.id.lblClosingMessage);
        closingMessageLabel.setText("");
        int colorNum = -1;
        int imageResource = R.drawable.blue_token;
        String strColor;
        strColor = PrefsStore.getStringValue("5", getApplicationContext());
        // A color name not listed leaves colorNum at -1, which matches no case below, so the
        // default blue text and blue token image stay.
        switch (strColor) {
            case "RED":
                colorNum = 4;
                break;
            case "GREEN":
                colorNum = 3;
                break;
            case "BLUE":
                colorNum = 2;
                break;
            case "PURPLE":
                colorNum = 1;
                break;
            case "AMBER":
                colorNum = 0;
        }
        int textColor = Color.parseColor("#03a9f4");
        switch (colorNum) {
            case 4:
                textColor = Color.parseColor("#f44336");
                imageResource = R.drawable.red_token;
                break;
            case 3:
                textColor = Color.parseColor("#4caf50");
                imageResource = R.drawable.green_token;
                break;
            case 2:
                textColor = Color.parseColor("#03a9f4");
                imageResource = R.drawable.blue_token;
                break;
            case 1:
                textColor = Color.parseColor("#673ab7");
                imageResource = R.drawable.purple_token;
                break;
            case 0:
                textColor = Color.parseColor("#ffc107");
                imageResource = R.drawable.amber_token;
                break;

        }
        topImage.setImageResource(imageResource);
        numberLabel.setTextColor(textColor);
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        locationLabel.setTextColor(textColor);
        locationLabel.setText(SharedState.location);
        // Connection and write outcomes reach this screen only through these four local
        // broadcasts, so they are registered before any connect or request starts below.
        LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver,
                new IntentFilter("WriteSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver,
                new IntentFilter("WriteFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver,
                new IntentFilter("ConnectSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver,
                new IntentFilter("ConnectFailed"));

        // Without a session or a selected device there is nothing to connect to. The dialog's
        // button opens ScanForDevicesTVC but does not finish this activity.
        if (SharedState.clientSession!=null && SharedState.selectedDevice!=null) {
            if (SharedState.deviceReady) {
                requestActivation();
            } else {
                SharedState.clientSession.connectToDevice(getApplicationContext());
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }


        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A device-supplied icon, when present, replaces the color token image and clears its
        // background.
        if (SharedState.deviceIcon != null) {
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
    }
    @Override
    protected void onDestroy() {
        // Covers exits through the exit button or Back, which call finish() without going through
        // switchActivity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        super.onDestroy();
    }
    /**
     * Only reports the failure. The dialog button does nothing, the connection is left open and no
     * retry is made here.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            new AlertDialog.Builder(MultiChannelBuyAndActivateVC.this)
                    .setTitle("Failure")
                    .setMessage("Failure to write to the device, please try again.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };
    /**
     * Ends the session by dropping the device link and removing all receivers, so no further
     * broadcast changes the finished screen. It shows completion text from PrefsStore keys "7" and
     * "8" plus SharedState.closingText, swaps the spinner for the exit controls and sets key "10"
     * to 0.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (SharedState.clientSession!=null) {
                SharedState.clientSession.disconnectGatt();
            }
            LocalBroadcastManager.getInstance(MultiChannelBuyAndActivateVC.this).unregisterReceiver(writeFailedReceiver);
            LocalBroadcastManager.getInstance(MultiChannelBuyAndActivateVC.this).unregisterReceiver(writeSuccessReceiver);
            LocalBroadcastManager.getInstance(MultiChannelBuyAndActivateVC.this).unregisterReceiver(connectFailedReceiver);
            LocalBroadcastManager.getInstance(MultiChannelBuyAndActivateVC.this).unregisterReceiver(connectSuccessReceiver);

            authorizingLabel.setText("Transaction Complete \r\n" + PrefsStore.getStringValue("7",getApplicationContext()) + "\r\n" + PrefsStore.getStringValue("8",getApplicationContext()));
            closingMessageLabel.setText(SharedState.closingText);
            progressBar.setVisibility(View.INVISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            exitLabel.setVisibility(View.VISIBLE);
            PrefsStore.putIntValue("10", 0, getApplicationContext());
        }
    };

    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
               // requestActivation's own flag keeps repeated successful connects from sending a
               // second request.
               requestActivation();
        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Failures one to six reconnect at once. From the seventh on (disconnectCount 7 > 6),
            // an alert is shown instead and no further reconnect is started.
            disconnectCount++;
            if (disconnectCount>6) {
                new AlertDialog.Builder(MultiChannelBuyAndActivateVC.this)
                        .setTitle("Disconnected")
                        .setMessage("Disconnected from device, please try again")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                SharedState.clientSession.connectToDevice(getApplicationContext());
            }
        }
    };
}
