/*
 * Drives the screen shown while the phone connects to a selected device. onCreate starts three
 * independent steps: a balance request, a device-info request and the device connection through
 * SharedState.clientSession. The flow continues only after all three have reported, tracked by
 * connectSucceeded, balanceReceived and deviceValid. Whichever of handleBalanceResponse,
 * handleDeviceId or connectSuccessReceiver finishes last advances through loadIcon or
 * proceedAfterConnect, which may fetch a token and write an audit value to the device before
 * routeToNextScreen. That step may run a credits check, and routeToPurchase then picks the next
 * activity from SharedState.deviceType, units and balances, while an 18-second timeout and
 * navigateTo tear the screen down on failure.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectDeviceVC extends Activity {

    /**
     * These three flags form a gate: the connect broadcast, the info reply and the balance reply
     * each set their own flag and then test the other two, so the continuation runs from whichever
     * of them arrives last, in any order.
     */
    boolean connectSucceeded = false;
    /**
     * Holds the result of ResponseParser.parseDeviceInfo, so it is false both before the info
     * reply arrives and when parsing rejects it.
     */
    boolean deviceValid = false;
    boolean balanceReceived = false;
    /**
     * Starts at -1.11, so a FAIL or UNKNOWN balance reply that comes before any successful one
     * stores "-1.11" under key "22".
     */
    double lastBalance = -1.11;
    /**
     * The two-decimal string last written under key "22" by handleBalanceResponse.
     */
    String balanceText = "";
    TextView numberText;
    RelativeLayout rootLayout;
    ImageView connectingImage;



    /**
     * Frames cycled in this order by animationRunnable.
     */
    int[] connectingFrames = {
            R.drawable.connecting,
            R.drawable.connectingone,
            R.drawable.connectingtwo,
            R.drawable.connectingthree,
            R.drawable.connectingfour,
            R.drawable.connectingfive
    };
    Handler animationHandler = new Handler();
    /**
     * Reposts itself every 150 ms, so the six frames loop every 900 ms until removeCallbacks stops
     * it. index wraps from 5 back to 0, and because the counter lives in this Runnable, a resumed
     * animation continues from the frame where it paused.
     */
    Runnable animationRunnable = new Runnable() {
        int index;
        {
            index = 0;
        }
        public void run() {
            connectingImage.setImageResource(connectingFrames[index]);
            index++;
            if (index > connectingFrames.length - 1) index = 0;
            animationHandler.postDelayed(this, 150);
        }
    };

    /**
     * Receives the result of loadIcon. Case 1 has no break, so after storing the Bitmap it also
     * runs case 2. A failed icon fetch therefore still continues to proceedAfterConnect, only
     * without setting SharedState.deviceIcon.
     */
    Handler bitmapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    SharedState.deviceIcon = bitmap;
                case 2:
                    proceedAfterConnect();

            }
        }
    };

    /**
     * All request handlers here share one convention: what 1 carries the response text as a String
     * in obj, what 2 reports a failed request, and other values are ignored.
     */
    Handler creditCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleCreditsResponse(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };
    /**
     * Behaves the same as creditCheckHandler; it receives replies from HttpRequestTask, which is
     * used below API 21.
     */
    Handler creditCheckLegacyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleCreditsResponse(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };

    /**
     * Sends the value under key "3" as the phone parameter and the value under key "4" as the
     * device parameter, concatenated without encoding, with KeyGenerator.buildQueryString
     * appended. The reply ends in handleCreditsResponse.
     */
    void fetchCreditsCheck() {
        String phone = PrefsStore.getStringValue("3",getApplicationContext());
        String alias = PrefsStore.getStringValue("4",getApplicationContext());

        final String creditsUrl = "www.service.example/services/?func=creditscheck&phone=" + phone + "&device=" + alias + KeyGenerator.buildQueryString(getApplicationContext());
        // The API 21 split only changes the request class and handler; both branches request the
        // same https URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new HttpsRequestTask(creditCheckHandler).fetchText("https://" + creditsUrl);
        } // https request task
        else {
            new HttpRequestTask(creditCheckLegacyHandler).fetchText("https://" + creditsUrl);

        }



    }

    /**
     * Unlike the other handlers, a failed token request (what 2) does not go to InternetIssueVC.
     * It continues with routeToNextScreen, so a token failure only skips the audit write.
     */
    Handler tokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleDeviceSerial(result);
                    break;
                case 2:
                    routeToNextScreen();
                    break;
            }
        }
    };

    Handler tokenLegacyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleDeviceSerial(result);
                    break;
                case 2:
                    routeToNextScreen();
                    break;
            }
        }
    };

    /**
     * Here the value under key "4" is trimmed before use, unlike in fetchCreditsCheck. The reply
     * goes to handleDeviceSerial.
     */
    void fetchJustAToken() {
        String alias = PrefsStore.getStringValue("4",getApplicationContext()).trim();

        final String tokenUrl = "www.service.example/services/MoreServices.aspx?func=justAToken&device=" + alias + KeyGenerator.buildQueryString(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new HttpsRequestTask(tokenHandler).fetchText("https://" + tokenUrl);
        } // https request task
        else {
            new HttpRequestTask(tokenLegacyHandler).fetchText("https://" + tokenUrl);

        }

    }


    /**
     * Needs both a client session and a selected device. If either is missing, it shows a dialog
     * whose button returns to InitialScreenVC, and no connection is attempted.
     */
    void verifyConnection() {
        if(SharedState.clientSession == null || SharedState.selectedDevice == null) {
            new AlertDialog.Builder(ConnectDeviceVC.this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        // Blocks the calling thread (the main thread, when reached from onCreate) for 100 ms. An
        // interruption is only printed, and the connect still proceeds.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This screen then waits for the ConnectSuccess or ConnectFailed broadcast registered in
        // onCreate. If neither arrives within 18 seconds, connectTimeoutRunnable gives up.
        SharedState.clientSession.connectToDevice(getApplicationContext());
    }

    /**
     * The token path runs only when the value under key "4" starts with "I" and SharedState.zone
     * contains "A". For example, "I100" with zone "NA" calls fetchJustAToken, while "B100" goes
     * straight to routeToNextScreen.
     */
    void proceedAfterConnect() {
        if(!PrefsStore.getStringValue("4",getApplicationContext()).startsWith("I") || !SharedState.zone.contains("A")) {
            routeToNextScreen();
        }
        else {
            fetchJustAToken();
        }
    }


    /**
     * Fires on any ConnectFailed broadcast while registered. The dialog button goes through
     * navigateTo, which disconnects GATT and cancels the pending timeout.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(ConnectDeviceVC.this)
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
     * Sets connectSucceeded before testing the other flags, so a later info or balance reply sees
     * that the connection is already up.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectSucceeded = true;
            if(deviceValid && balanceReceived)
            {
                // Overwrites deviceValid with a fresh parse of the stored info response. A false
                // result sends the user to InternetIssueVC instead of loading the icon.
                deviceValid = ResponseParser.parseDeviceInfo(
                        SharedState.deviceInfoResponse,getApplicationContext());

               if(!deviceValid)
               {
                   showInternetIssue();

               }
                else {


                    loadIcon(SharedState.photoFile);
                        }
            }

        }
    };

    /**
     * Goes through navigateTo, so every failure route also disconnects GATT, stops the animation
     * and timeout, and finishes this activity.
     */
    void showInternetIssue() {
        navigateTo(InternetIssueVC.class);
    }

    /**
     * A blank name or "NOPHOTOFILESELECTED" (after trimming) skips the download and continues at
     * once. Otherwise the untrimmed name becomes "<name>.png", fetched over plain http with
     * HttpRequestTask on every SDK level, and bitmapHandler continues from there.
     */
    void loadIcon(String fileName) {
        final String url;
        if(fileName.trim().equals("") || fileName.trim().equals("NOPHOTOFILESELECTED")) {
            proceedAfterConnect();
        }
        else {
            url = "http://www.service.example/AppIconsNew/" + fileName + ".png";
            new HttpRequestTask(bitmapHandler).fetchBitmap(url);

        }
    } // loadIcon



    /**
     * The device value is trimmed here. The reply reaches handleDeviceId through infoHandler or
     * infoLegacyHandler.
     */
    void fetchDeviceInfo(String device) {
        final String deviceInfoURL = "www.service.example/services/?func=info&device=" + device.trim() + KeyGenerator.buildQueryString(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        new HttpsRequestTask(infoHandler).fetchText("https://" + deviceInfoURL);
        } // https request task
        else {
            new HttpRequestTask(infoLegacyHandler).fetchText("https://" + deviceInfoURL);
        }

    }

    /**
     * Sends the value under key "3" as the phone parameter. The reply, or a failure, reaches
     * handleBalanceResponse or showInternetIssue through the exchange handlers.
     */
    void fetchExchangeBalance() {
        String phoneNumber = PrefsStore.getStringValue("3", this.getApplicationContext());

        final String myUrl = "www.service.example/services/MoreServices.aspx?func=exchangebalance&phone=" + phoneNumber + KeyGenerator.buildQueryString(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new HttpsRequestTask(exchangeHandler).fetchText("https://" + myUrl);
        } // https request task
        else {
            new HttpRequestTask(exchangeLegacyHandler).fetchText("https://" + myUrl);

        }
    } // fetchExchangeBalance

    /**
     * A failed info request leaves the screen for InternetIssueVC, since the flow cannot continue
     * without device info.
     */
    Handler infoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleDeviceId(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };

    Handler infoLegacyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleDeviceId(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };

    /**
     * A failed balance request also leaves for InternetIssueVC. Only a reply containing FAIL or
     * UNKNOWN falls back to lastBalance.
     */
    Handler exchangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleBalanceResponse(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };
    Handler exchangeLegacyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    final String result = (String) msg.obj;
                    handleBalanceResponse(result);
                    break;
                case 2:
                    showInternetIssue();
                    break;
            }
        }
    };

    /**
     * Runs connectTimeoutRunnable, posted for 18000 ms in onCreate and removed by
     * routeToNextScreen, navigateTo and onDestroy.
     */
    Handler timeoutHandler = new Handler();
    /**
     * If it fires while a session exists, it disconnects GATT and offers a way back to
     * ScanForDevicesTVC. With a null session it does nothing, and the screen stays as it is.
     */
    Runnable connectTimeoutRunnable = new Runnable() {
        public void run() {

            if(SharedState.clientSession != null) {
                SharedState.clientSession.disconnectGatt();

                Log.i("ConnectDeviceVC", "stopConnecting triggered");


                new AlertDialog.Builder(ConnectDeviceVC.this)
                        .setTitle("Connection Issue")
                        .setMessage("Unable to connect to device, please try again.\n" +

                                "Please disable WiFi for improved communication with the machine.")

                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               navigateTo(ScanForDevicesTVC.class);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        }

    };

    /**
     * Prepends a fixed six-hex-digit prefix to count and packs each hex pair into one byte. An
     * 8-character count gives 14 digits, which fill indices 0 to 6 with 7 bytes and leave indices
     * 7 to 9 as zero.
     */
    void writeCoinCount(String count) {
        String baseline = "400509";
        String send = baseline + count;

        Log.i("Auditing coin count", send);

        // Convert hex pairs to bytes.
        byte[] pinBytes = new byte[10];
        int lastIndex = 0;
        // Needs an even total length and at most 20 hex digits. An odd length makes substring
        // throw, a non-hex pair makes parseInt throw, and more than 10 pairs overflow pinBytes.
        // handleDeviceSerial only passes 8-character values.
        for(int i = 0;i < send.length();i+= 2)
        {
            String numString = send.substring(i,i + 2);
            // Each pair is read as base 16: "4f" becomes 79, and "ff" becomes 255, which the byte
            // cast stores as -1.
            int numFromHex = Integer.parseInt(numString,16);
            byte charByte = (byte) numFromHex;
            pinBytes[lastIndex] = charByte;
            lastIndex++;


        }
        // If SharedState.deviceReady is false, the write is skipped and the flow continues.
        // Otherwise both write receivers are registered before writeValue, so a fast reply is not
        // missed.
        if(SharedState.deviceReady) {

            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver,
                    new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver,
                    new IntentFilter("WriteFailed"));

            SharedState.clientSession.writeValue(pinBytes,getApplicationContext());
            // Write the value!
        }
        else {
            routeToNextScreen();
        }



    } // writeCoinCount

    /**
     * Unregisters both write receivers first, so only one outcome is handled per write. It then
     * reads the value under key "15" as hex fields.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocalBroadcastManager.getInstance(ConnectDeviceVC.this)
                    .unregisterReceiver(writeSuccessReceiver);
            LocalBroadcastManager.getInstance(ConnectDeviceVC.this)
                    .unregisterReceiver(writeFailedReceiver);

            String countCombined = PrefsStore.getStringValue("15",getApplicationContext());

            // Needs at least 13 characters: chars 6 to 11 form the coin count and the rest the
            // token count. For example, "0001F4" followed by "0A" gives coinAudit "500" and
            // tokenAudit "10". Shorter values make substring or parseInt throw.
            String countPart = countCombined.substring(6,12);
            String tokenPart = countCombined.substring(12);

            int countValue = Integer.parseInt(countPart,16);
            int tokenCount = Integer.parseInt(tokenPart,16);
                        
            SharedState.coinAudit = "" + countValue;
            SharedState.tokenAudit = "" + tokenCount;
            System.out.println("Coin count: " + countValue + "\n" + "ClearToken Count: " + tokenCount);
            routeToNextScreen();

        }
    };

    /**
     * Removes both write receivers, leaves the audit values unset, and still continues, so a
     * failed write does not block the purchase.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(ConnectDeviceVC.this)
                    .unregisterReceiver(writeSuccessReceiver);
            LocalBroadcastManager.getInstance(ConnectDeviceVC.this)
                    .unregisterReceiver(writeFailedReceiver);
            routeToNextScreen();

        }
    };



    /**
     * A reply without "Credits" is treated as a failed request. Otherwise
     * ResponseParser.storeCredits keeps the credits before routeToPurchase reads SharedState
     * balances.
     */
    void handleCreditsResponse(String creditsResponse) {


        if(!creditsResponse.contains("Credits")) {

             showInternetIssue();
                        }
        else {
            ResponseParser.storeCredits(creditsResponse);
            routeToPurchase();
        }
    }

    /**
     * Both branches write key "22" and set balanceReceived, and if the other two steps are done
     * they re-parse the device info. This path calls proceedAfterConnect directly rather than
     * loadIcon.
     */
    void handleBalanceResponse(String tokenResponse) {
        if(tokenResponse.contains("FAIL") || tokenResponse.contains("UNKNOWN")) {
            balanceText = String.format("%.2f",lastBalance);
            PrefsStore.putStringValue("22", balanceText,getApplicationContext());
            balanceReceived = true;
            if(deviceValid && connectSucceeded)
            {
                ResponseParser.parseDeviceInfo(SharedState.deviceInfoResponse, getApplicationContext());
                proceedAfterConnect();
            }

        }
        else { // Store the balance

            // A successful reply is read as cents: "250" becomes 2.5, stored as "2.50". Any other
            // non-numeric reply makes parseDouble throw.
            double balanceValue = Double.parseDouble(tokenResponse);
            balanceValue = balanceValue / 100.0;
            lastBalance = balanceValue;

            balanceText = String.format("%.2f",balanceValue);
            PrefsStore.putStringValue("22", balanceText,getApplicationContext());

            balanceReceived = true;
            if(deviceValid && connectSucceeded)
            {
                ResponseParser.parseDeviceInfo(SharedState.deviceInfoResponse, getApplicationContext());
                proceedAfterConnect();

            }

        }

    }

    /**
     * Cancels the timeout and drops the connect receivers, so a late disconnect broadcast no
     * longer shows a dialog. A credits check runs first when creditFee is above 0 or the type is
     * "T" or "X"; a valid credits reply also ends in routeToPurchase.
     */
    void routeToNextScreen() {
        timeoutHandler.removeCallbacks(connectTimeoutRunnable);
        LocalBroadcastManager.getInstance(ConnectDeviceVC.this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(ConnectDeviceVC.this).unregisterReceiver(connectSuccessReceiver);
        if(SharedState.creditFee > 0 || SharedState.deviceType.equals("T") ||
                SharedState.deviceType.equals("X") )
        {
            fetchCreditsCheck();
        }
        else routeToPurchase();
    }


    /**
     * Cleans up before leaving: it disconnects GATT, stops the animation and timeout, and
     * unregisters the connect receivers. It then starts the target activity with no transition
     * animation and finishes this one.
     */
    void navigateTo(Class<?> activityClass) {
        if(SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
        animationHandler.removeCallbacks(animationRunnable);
        timeoutHandler.removeCallbacks(connectTimeoutRunnable);


        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);

        Intent intent = new Intent(getApplicationContext(),activityClass);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    } // navigateTo

    /**
     * Back leaves through navigateTo, so the GATT connection is dropped rather than left open.
     */
    @Override
    public void onBackPressed() {
        navigateTo(ScanForDevicesTVC.class);
    } // onBackPressed

    /**
     * The checks run in order: type "X" goes to ExchangePrototype, a SIM country containing "AU"
     * is blocked with a dialog, and account validation comes before the type and units switch. Any
     * unhandled combination only shows a toast and returns, leaving this activity open.
     */
    void routeToPurchase() {

        if(SharedState.deviceType.equals("X")) {
            Intent intent = new Intent(getApplicationContext(), ExchangePrototype.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // An empty country string from a device without a SIM never matches "AU" and passes
        // through.
        String countryCode = tm.getSimCountryIso();

        if(countryCode.toUpperCase().contains("AU")) {

            new AlertDialog.Builder(ConnectDeviceVC.this)
                    .setTitle("Device Not Supported")
                    .setMessage("We're sorry, but international devices are limited to Credits system only devices. " +
                            "Devices that activate for currency are not supported yet.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        // With chargeFee set, no credit fee and an empty value under key "14", the user must pass
        // AccountValidationVC first.
        if(SharedState.chargeFee && SharedState.creditFee == 0d &&
                PrefsStore.getStringValue("14",getApplicationContext()).equals("")) {

            Intent intent = new Intent(getApplicationContext(), AccountValidationVC.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        Intent intent ;

        // Start Coin section
        switch (SharedState.deviceType) {

            case "P":

                switch (SharedState.units)
                {

                    case "C":

                        if(SharedState.creditFee > 0) {
                            double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",
                                    getApplicationContext()));

                            // For the listed owner ids, a user with an empty value under key "25",
                            // no credits and a zero balance goes to TransitionMenuVC instead of a
                            // not-enough screen.
                            if(PrefsStore.getStringValue("25",getApplicationContext()).equals("") &&
                            SharedState.creditsBalance <= 0 && balance == 0 &&
                                    (SharedState.ownerId.equals("CSCPC")
                                    || SharedState.ownerId.equals("CSCGH")
                                    || SharedState.ownerId.equals("CSCGG") ||
                            SharedState.ownerId.equals("UOFW") ||
                            SharedState.ownerId.equals("901JASMINE") ||
                            SharedState.ownerId.equals("KENNEBEC"))
                                    )
                            {
                                navigateTo(TransitionMenuVC.class);
                                return;
                            }

                            // Here a fractional balance still counts: with creditsBalance 0, a
                            // balance of 0.20 is below 0.25 and is refused, while 0.30 passes. The
                            // refusal screen depends on exchangeMode "CRE", "EXC" or any other
                            // value.
                            if(SharedState.creditsBalance <= 0 && balance < .25 ) {
                                if (SharedState.exchangeMode.equals("CRE")) navigateTo(NotEnoughCreditsVC.class);
                                else if (SharedState.exchangeMode.equals("EXC")) navigateTo(NotEnoughExchange.class);
                                else navigateTo(NotEnoughCreditsExchange.class);
                                return;
                            }

                        }


                        if(SharedState.creditFee > 0) {
                            intent = new Intent(getApplicationContext(), PurchaseCoinPulseCreditsVC.class);
                        }
                        else {
                            intent = new Intent(getApplicationContext(), PurchaseCoinPulseVC.class);}
                        break;

                    case "V":

                        if(SharedState.creditFee > 0) {
                            double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",
                                    getApplicationContext()));

                            if(PrefsStore.getStringValue("25",getApplicationContext()).equals("") &&
                                    SharedState.creditsBalance <= 0 && balance == 0 &&
                                    (SharedState.ownerId.equals("CSCPC")
                                            || SharedState.ownerId.equals("CSCGH")
                                            || SharedState.ownerId.equals("CSCGG") ||
                                            SharedState.ownerId.equals("UOFW") ||
                                            SharedState.ownerId.equals("901JASMINE") ||
                                            SharedState.ownerId.equals("KENNEBEC"))
                                    )
                            {
                                navigateTo(TransitionMenuVC.class);
                                return;
                            }

                            // Converts the stored balance to whole quarter-units, truncating the
                            // rest: 1.10 divided by 0.25 gives 4.4, which becomes 4.
                            int exchangeCredits = (int) (ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",
                                    getApplicationContext())) / .25);

                            // With creditFee 6, creditsBalance 1 and 4 exchange credits, 6 exceeds
                            // 5, so the purchase is refused.
                            if(SharedState.creditFee > exchangeCredits + SharedState.creditsBalance) {
                                if (SharedState.exchangeMode.equals("CRE")) navigateTo(NotEnoughCreditsVC.class);
                                else if (SharedState.exchangeMode.equals("EXC")) navigateTo(NotEnoughExchange.class);
                                else navigateTo(NotEnoughCreditsExchange.class);
                                return;
                            }

                        }

                        if(SharedState.creditFee > 0)
                            intent = new Intent(getApplicationContext(), PurchaseCoinPulseVendingCreditsVC.class);
                        else {intent = new Intent(getApplicationContext(), PurchaseCoinPulseVendingVC.class);}
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet",
                                Toast.LENGTH_LONG).show();
                        return;


                }


                break;
        // End coin section
            // Start seconds section
            case "V":

                // Vending in time units accepts only "S", "M" or "H". With a fee, the same
                // quarter-unit sum decides, and exchangeMode "EXC" picks the exchange screen over
                // the credits screen.
                if (SharedState.units.equals("S")|| SharedState.units.equals("M")
                        || SharedState.units.equals("H")) {
                    if(SharedState.creditFee > 0) {
                        int exchangeCredits = (int) (ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",
                                getApplicationContext())) / .25);
                        if(SharedState.creditFee > SharedState.creditsBalance + exchangeCredits) {
                            if (SharedState.exchangeMode.equals("CRE")) navigateTo(NotEnoughCreditsVC.class);
                            else if (SharedState.exchangeMode.equals("EXC")) navigateTo(NotEnoughExchange.class);
                            else navigateTo(NotEnoughCreditsExchange.class);
                            return;
                        }
                        else
                            intent = new Intent(getApplicationContext(), SharedState.exchangeMode.equals("EXC") ? PurchaseVendingSecondsExchange.class : PurchaseVendingSecondsCreditsVC.class);
                    }
                    else {intent = new Intent(getApplicationContext(), PurchaseVendingSecondsVC.class);}
                }

                else {
                    Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet",
                            Toast.LENGTH_LONG).show();
                    return;

                }
                break;


            case "T":

                intent = new Intent(getApplicationContext(), TieredPricingVC.class);
                break;

            // When a fee applies, the credits balance alone must cover it: fee 3 with balance 2 is
            // refused. This exit calls startActivity directly rather than navigateTo, so it does
            // not disconnect GATT.
            case "C":
                if(SharedState.creditFee > 0 &&
                        (SharedState.creditsBalance == 0 || SharedState.creditsBalance < SharedState.creditFee)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    overridePendingTransition(0, 0);
                    finish();
                    return;
                }

                // Units "M", "H" and "S" all lead to ChannelTVC.
                switch (SharedState.units)
                {


                    case "M":
                        intent = new Intent(getApplicationContext(), ChannelTVC.class);
                        break;

                    case "H":
                        intent = new Intent(getApplicationContext(), ChannelTVC.class);
                        break;

                    case "S":
                        intent = new Intent(getApplicationContext(), ChannelTVC.class);
                        break;




                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet",
                                Toast.LENGTH_LONG).show();
                        return;


                }

                break;

            // <- Start Meter section
            case "M":
                // Uses the same credits-only gate as type "C".
                if(SharedState.creditFee > 0 &&
                        (SharedState.creditsBalance == 0 || SharedState.creditsBalance < SharedState.creditFee)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    overridePendingTransition(0, 0);
                    finish();
                    return;
                }

                // Units "H" and "M" share the meter screens, and "D" uses the daily meter screens.
                // Each picks its credits variant when creditFee is above 0.
                switch (SharedState.units)
                {



                    case "H":
                        if(SharedState.creditFee > 0)
                            intent = new Intent(getApplicationContext(), PurchaseMeterCreditsVC.class);
                        else {intent = new Intent(getApplicationContext(), PurchaseMeterVC.class);}
                        break;

                    case "M":
                        if(SharedState.creditFee > 0)
                            intent = new Intent(getApplicationContext(), PurchaseMeterCreditsVC.class);
                        else {intent = new Intent(getApplicationContext(), PurchaseMeterVC.class);}
                        break;

                    case "D":
                        if(SharedState.creditFee > 0)
                            intent = new Intent(getApplicationContext(), PurchaseMeterDailyCreditsVC.class);
                        else {intent = new Intent(getApplicationContext(), PurchaseMeterDailyVC.class);}
                        break;


                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet",
                                Toast.LENGTH_LONG).show();
                        return;


                }

                break;
            // <- End Meter Section

            default:
                Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet",
                        Toast.LENGTH_LONG).show();
                return;
        }

        // Reached only when a case has assigned intent; every other path has already returned.
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    } // routeToPurchase

    /**
     * A reply must contain "DeviceId". It is saved to SharedState.deviceInfoResponse before
     * parsing, so the connect and balance paths can re-parse it later.
     */
    void handleDeviceId(String deviceInfoResponse) {
        if (deviceInfoResponse.contains("DeviceId")) {
            SharedState.deviceInfoResponse = deviceInfoResponse;
            deviceValid = ResponseParser.parseDeviceInfo(deviceInfoResponse, getApplicationContext());
            if (!deviceValid)
            {
                showInternetIssue();

            }
            else {

                if(connectSucceeded && balanceReceived)
                {

                    loadIcon(SharedState.photoFile);
                }

            }
        }
        else showInternetIssue();

    } // handleDeviceId

    /**
     * Only an 8-character reply is treated as a serial. It becomes the hex suffix passed to
     * writeCoinCount; any other length skips the audit write.
     */
    void handleDeviceSerial(String serialNumber) {
        if(serialNumber.length() == 8)
        {
            // Write the audit coin value, then send the customer to the next screen
            writeCoinCount(serialNumber);
        }
        else {
            // Send the customer straight to the next screen
            routeToNextScreen();
        }

    } // handleDevice serial

    /**
     * Registers the connect receivers before firing the balance and info requests and before
     * verifyConnection, so no early broadcast or reply arrives unhandled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device_vc);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver,
                new IntentFilter("ConnectFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver,
                new IntentFilter("ConnectSuccess"));

        balanceReceived = false;

        fetchExchangeBalance();

        fetchDeviceInfo(PrefsStore.getStringValue("4",getApplicationContext()));
        rootLayout = (RelativeLayout) findViewById(R.id.activity_connect_device_vc);
        String theme = PrefsStore.getStringValue("5",getApplicationContext());
        // The value under key "5" picks the background colour; "BLUE" and any unknown value use
        // the same colour.
        switch (theme) {

            case "AMBER":
                rootLayout.setBackgroundColor(Color.parseColor("#ffc107"));
                break;
            case "PURPLE":
                rootLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;

            case "BLUE":
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;

            case "GREEN":
                rootLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "RED":
                rootLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            default:
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
        } // theme switch

        // Get the number text
        numberText = (TextView) findViewById(R.id.textViewNumber);
        // Shows the same key "4" value that is sent as the device parameter.
        numberText.setText(PrefsStore.getStringValue("4",
                getApplicationContext()));

        connectingImage =  (ImageView) findViewById(R.id.imageViewConnecting);

        // The first frame appears after 100 ms; onResume also restarts the chain.
        animationHandler.postDelayed(animationRunnable, 100);

        // Gives the connection 18 seconds before connectTimeoutRunnable disconnects and offers a
        // rescan.
        timeoutHandler.postDelayed(connectTimeoutRunnable,18000 );

        // Called last, so the receivers and timeout are already in place when the connection is
        // requested.
        verifyConnection();

    } // onCreate

    /**
     * Also runs after finish() from navigateTo or routeToPurchase. Unregistering receivers a
     * second time returns quietly with LocalBroadcastManager.
     */
    @Override
    protected void onDestroy() {
        if(animationHandler != null) animationHandler.removeCallbacks(animationRunnable);
        timeoutHandler.removeCallbacks(connectTimeoutRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        super.onDestroy();
    } // onDestroy



    /**
     * Only the animation stops here; the timeout and the pending requests keep running while
     * paused.
     */
    @Override
    protected void onPause() {
        // Stop the animation
        super.onPause();
        if(animationHandler != null) animationHandler.removeCallbacks(animationRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(animationHandler != null) {
            // onCreate has posted it already on a first start; one chain runs at a time.
            animationHandler.removeCallbacks(animationRunnable);
            animationHandler.post(animationRunnable);
        }
    }
} // ConnectDeviceVC
