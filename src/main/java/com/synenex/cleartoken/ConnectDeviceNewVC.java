/*
 * Shows a connecting screen while it fetches a device's info over the network, then routes to a
 * purchase or error screen chosen from the device type, units and balances held in SharedState.
 * onCreate registers local receivers for "ConnectFailed" and "ConnectSuccess", starts the info
 * request, a looping frame animation and an 18-second timeout. The reply reaches
 * handleDeviceResponse through a Handler, is parsed into SharedState and sets deviceLoaded;
 * verifyConnection then routes through cleanupAndRoute. A "ConnectSuccess" broadcast also routes,
 * but only once deviceLoaded is set. Exits through openScreen, or the screens started by
 * routeToNextScreen, finish this activity; openScreen and cleanupAndRoute first cancel the timeout
 * and unregister both receivers.
 */
package com.synenex.cleartoken;

import android.annotation.SuppressLint;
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

public class ConnectDeviceNewVC extends Activity {
    public ConnectDeviceNewVC() {
    }

    @Override
    public void onBackPressed() {
        // Back leaves through openScreen, so the animation, timeout and receivers are torn down
        // before this activity finishes.
        this.openScreen(ScanForDevicesTVC.class);
    }

    RelativeLayout backgroundLayout;
    TextView numberLabel;
    ImageView connectingImage;
    /**
     * Shown in order by animationTask, cycling back to the first after the last.
     */
    int[] connectingFrames = {R.drawable.connecting,
            R.drawable.connectingone, R.drawable.connectingtwo, R.drawable.connectingthree, R.drawable.connectingfour, R.drawable.connectingfive};
    Handler animationHandler = new Handler();
    /**
     * Self-reposting runnable. Each run shows the current frame, advances the index, wraps it to 0
     * past the last of the six frames and reposts itself 150 ms later, so it keeps running until
     * removeCallbacks stops it. Example: frame 5 is shown, the index becomes 6, 6 > 5, so it
     * resets to 0.
     */
    Runnable animationTask = new Runnable() {
        // The index lives in the runnable, so a pause and resume continues from the frame where it
        // stopped rather than from the first.
        int frame = 0;
        @Override
        public void run() {
            connectingImage.setImageResource(connectingFrames[frame]);
            frame ++;
            if(frame > (connectingFrames.length - 1)) {
                frame = 0;
            }
            animationHandler.postDelayed(this, 150);
        }
    };
    @SuppressLint("HandlerLeak")
    Handler legacyIconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                SharedState.deviceIcon = (Bitmap)msg.obj;
            }
        }};
    @SuppressLint("HandlerLeak")
    Handler iconHandler = new Handler() {
 @Override
    public void handleMessage(Message msg) {
     if(msg.what == 1) {
        SharedState.deviceIcon = (Bitmap)msg.obj;
    }
    }};

    @SuppressLint("HandlerLeak")
    Handler infoHandler = new Handler() {
 @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Got back some text
            case 1:
                handleDeviceResponse((String)msg.obj);
                break;
            // Internet issue
            case 2:
                showInternetIssue();
                break;
        }
    }};

    @SuppressLint("HandlerLeak")
    Handler legacyInfoHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                // Got back some text
                case 1:
                    handleDeviceResponse((String)msg.obj);
                    break;
                // Internet issue
                case 2:
                    showInternetIssue();
                    break;
            }
        }};

    Handler timeoutHandler = new Handler();
    /**
     * Fires 18 seconds after onCreate unless cleanupAndRoute or openScreen removes it first. The
     * dialog is shown only while SharedState.clientSession is non-null; when it is null the task
     * does nothing and the user stays here. "Got it" returns to the scan screen.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(SharedState.clientSession != null) {
                Log.i("ConnectDeviceVC", "stopConnecting triggered");

                new AlertDialog.Builder(ConnectDeviceNewVC.this)
                        .setTitle("Connection Issue")
                        .setMessage("Unable to connect to device, please try again.\nDisabling WiFi can improved communication with the machine.")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openScreen(ScanForDevicesTVC.class);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    };

    /**
     * Handles the "ConnectFailed" broadcast registered in onCreate. Unlike the timeout dialog, its
     * button goes to the initial screen rather than the scan screen.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(ConnectDeviceNewVC.this)
                    .setTitle("Disconnected")
                    .setMessage("Disconnected from device, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openScreen(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    };

    /**
     * Set only after the device info reply has been parsed. It gates connectSuccessReceiver, so
     * routing never runs on a SharedState that lacks the device's type, units and fees.
     */
    boolean deviceLoaded = false;

    /**
     * Acts only while still registered; cleanupAndRoute, openScreen and onDestroy all unregister
     * it. It can still route after verifyConnection has shown its error dialog, because that path
     * returns without unregistering.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routing needs the device info; until it is in, its reply routes instead.
            if (deviceLoaded) cleanupAndRoute();
        }
    };

    /**
     * Called from handleDeviceResponse once the device info is parsed. If either the client
     * session or the selected device is missing, it shows an error dialog whose button goes to the
     * initial screen, and it returns without routing.
     */
    void verifyConnection() {
        if(SharedState.clientSession == null || SharedState.selectedDevice == null) {
            new AlertDialog.Builder(ConnectDeviceNewVC.this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openScreen(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
        // Pauses the calling thread for 100 ms before routing. An interrupt only prints the stack
        // trace, and routing goes ahead anyway.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cleanupAndRoute();
    }

    /**
     * Common exit for this screen. It stops the animation and the timeout and unregisters both
     * receivers, so none of them fires against a finished activity. It then starts the target with
     * no transition animation and finishes this activity.
     */
    void openScreen(Class<?> activity) {
        BleManager client = SharedState.clientSession;
        animationHandler.removeCallbacks(animationTask);
        timeoutHandler.removeCallbacks(timeoutTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        startActivity(new Intent(getApplicationContext(), activity));
        this.overridePendingTransition(0, 0);
        finish();
    }

    void showInternetIssue() {
        openScreen(InternetIssueVC.class);
    }

    /**
     * Skips the fetch when the name is blank after trimming or equals "NOPHOTOFILESELECTED".
     * Otherwise it requests "<name>.png" from the icon folder, over HTTPS on Lollipop and later
     * and over plain HTTP before. The image reaches SharedState.deviceIcon through iconHandler or
     * legacyIconHandler.
     */
    void loadDeviceIcon(String photo) {
        if(photo.trim().equals("") || photo.trim().equals("NOPHOTOFILESELECTED")) {
        } else {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                HttpsRequestTask https = new HttpsRequestTask(iconHandler);
                https.fetchBitmap("https://www.vendor.example/AppIconsNew/" + photo + ".png");
            } else {
                HttpRequestTask http = new HttpRequestTask(legacyIconHandler);
                http.fetchBitmap("http://www.vendor.example/AppIconsNew/" + photo + ".png");
            }
        }
    }

    /**
     * Builds the getAllInfo query from the stored value for key "3" as the phone parameter, the
     * trimmed device id and KeyGenerator.buildQueryString, then requests it as text. Only the
     * request class and its handler depend on the SDK version, and the reply reaches
     * handleDeviceResponse either way.
     */
    void fetchDeviceInfo(String deviceId) {
        String url = "www.vendor.example/services/?func=getAllInfo&phone="
                + PrefsStore.getStringValue("3", getApplicationContext())
                + "&device=" + deviceId.trim()
                + KeyGenerator.buildQueryString(getApplicationContext());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            HttpsRequestTask https = new HttpsRequestTask(infoHandler);
            https.fetchText("https://" + url);
        } else {
            HttpRequestTask http = new HttpRequestTask(legacyInfoHandler);
            http.fetchText("https://" + url);
        }
    }

    /**
     * Checks run in order. Type "X" goes straight to ExchangePrototype. A SIM country code
     * containing "AU" stops with a not-supported dialog. A device with chargeFee set, creditFee 0
     * and an empty key "14" goes to account validation. Otherwise the type switch picks an Intent;
     * an unknown type or unit shows a toast and returns, leaving this screen open.
     */
    void routeToNextScreen() {
        if(SharedState.deviceType.equals("X")) {
            startActivity(new Intent(getApplicationContext(), ExchangePrototype.class));
            this.overridePendingTransition(0, 0);
            finish();
            return;
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Runs after the "X" check, so only "X" devices pass regardless of SIM country.
        if(tm.getSimCountryIso().toUpperCase().contains("AU")){
            new AlertDialog.Builder(ConnectDeviceNewVC.this)
                    .setTitle("Device Not Supported")
                    .setMessage("We're sorry, but international devices are limited to Credits system only devices. Devices that activate for currency are not supported yet.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openScreen(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
        if(SharedState.chargeFee==true && SharedState.creditFee == 0 && PrefsStore.getStringValue("14", getApplicationContext()).equals("")) {
            startActivity(new Intent(getApplicationContext(), AccountValidationVC.class));
            this.overridePendingTransition(0, 0);
            finish();
            return;
        }
        Intent action = null;
        switch(SharedState.deviceType) {
            case "M": // Meters
                // Blocks when there is a fee and the balance is zero or below it. For example, fee
                // 2 with balance 1 goes to NotEnoughCreditsVC. With fee 0 the balance is never
                // checked.
                if (SharedState.creditFee>0 && (SharedState.creditsBalance == 0 || SharedState.creditsBalance < SharedState.creditFee)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    this.overridePendingTransition(0, 0);
                    finish();
                    return;
                }
                // Units "M" and "H" share one pair of screens and "D" another. In each pair the
                // Credits screen is picked when creditFee is above 0.
                switch (SharedState.units) {
                    case "M":
                    case "H":
                        action = SharedState.creditFee>0 ? new Intent(getApplicationContext(), PurchaseMeterCreditsVC.class) : new Intent(getApplicationContext(), PurchaseMeterVC.class);
                        break;
                    case "D":
                        action = SharedState.creditFee>0 ? new Intent(getApplicationContext(), PurchaseMeterDailyCreditsVC.class) : new Intent(getApplicationContext(), PurchaseMeterDailyVC.class);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                        return;

                }
                break;
            case "V": // VendingMachine
                if(!SharedState.units.equals("S") && !SharedState.units.equals("M") && !SharedState.units.equals("H")) {
                    Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                    return;
                }
                // The amount stored under key "22" is converted to whole credits at 0.25 each,
                // truncated toward zero by the int cast. For example, 1.10 / 0.25 = 4.4 gives 4
                // credits.
                double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
                int credits = (int)(balance / 0.25);
                // Short when the combined total is zero or less, or below the fee. For example,
                // balance 3 plus 4 converted credits is 7, and a fee of 8 fails. The screen shown
                // then depends on exchangeMode: "CRE", "EXC", or anything else for the combined
                // screen.
                if(SharedState.creditsBalance + credits <= 0 || SharedState.creditFee > SharedState.creditsBalance + credits) {
                    if (SharedState.exchangeMode.equals("CRE")) {
                        openScreen(NotEnoughCreditsVC.class);
                    } else if (SharedState.exchangeMode.equals("EXC")) {
                        openScreen(NotEnoughExchange.class);
                    } else {
                        openScreen(NotEnoughCreditsExchange.class);
                    }
                    return;
                }
                action = new Intent(getApplicationContext(), PurchaseVendingSecondsCreditsVC.class);
                break;
            case "P" : // Coin Pulse
                switch (SharedState.units) {
                    case "C":
                            if(SharedState.creditFee>0){
                                // Quick check for 0 balance scans
                                double exchangeBalance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
                                // Goes to TransitionMenuVC instead of a not-enough screen when key
                                // "25" is empty, both balances are zero and the owner is one of
                                // the listed ids. Because this runs before the balance check,
                                // those owners never see a not-enough screen in that state.
                                if(PrefsStore.getStringValue("25", getApplicationContext()).equals("") && SharedState.creditsBalance <= 0 && exchangeBalance ==0 &&
                                        (SharedState.ownerId.equals("CSCPC") ||
                                                SharedState.ownerId.equals("CSCGH") ||
                                                SharedState.ownerId.equals("CSCGG") ||
                                                SharedState.ownerId.equals("UOFW") ||
                                                SharedState.ownerId.equals("901JASMINE") ||
                                                SharedState.ownerId.equals("KENNEBEC") )) {
                                    openScreen(TransitionMenuVC.class);
                                    return;
                                }
                                // Unlike the "V" units case, this does not compare against
                                // creditFee. A credits balance of 0 with an exchange amount of
                                // 0.30 passes even when the fee is larger.
                                if(SharedState.creditsBalance <= 0 && exchangeBalance < 0.25) {
                                    if (SharedState.exchangeMode.equals("CRE")) {
                                        openScreen(NotEnoughCreditsVC.class);
                                    } else if (SharedState.exchangeMode.equals("EXC")) {
                                        openScreen(NotEnoughExchange.class);
                                    } else {
                                        openScreen(NotEnoughCreditsExchange.class);
                                    }
                                    return;
                                }
                            }
                        action = SharedState.creditFee>0 ? new Intent(getApplicationContext(), PurchaseCoinPulseCreditsVC.class) : new Intent(getApplicationContext(), PurchaseCoinPulseVC.class);
                        break;
                    case "V":
                        if(SharedState.creditFee>0) {
                            double exchangeBalance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
                            if(PrefsStore.getStringValue("25", getApplicationContext()).equals("") && SharedState.creditsBalance <= 0 && exchangeBalance ==0 &&
                                    (SharedState.ownerId.equals("CSCPC") ||
                                    SharedState.ownerId.equals("CSCGH") ||
                                    SharedState.ownerId.equals("CSCGG") ||
                                    SharedState.ownerId.equals("UOFW") ||
                                    SharedState.ownerId.equals("901JASMINE") ||
                                    SharedState.ownerId.equals("KENNEBEC") )) {
                                openScreen(TransitionMenuVC.class);
                                return;
                            }
                            // Uses the same 0.25 conversion as the vending case, but compares
                            // against creditFee. For example, fee 5, balance 2 and amount 0.80 (3
                            // credits) gives 5 > 5, which is false, so the purchase screen is
                            // chosen.
                            int exchangeCredits = (int)(ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext())) / 0.25);
                            if(SharedState.creditFee > (SharedState.creditsBalance + exchangeCredits)) {
                                if (SharedState.exchangeMode.equals("CRE")) {
                                    openScreen(NotEnoughCreditsVC.class);
                                } else if (SharedState.exchangeMode.equals("EXC")) {
                                    openScreen(NotEnoughExchange.class);
                                } else {
                                    openScreen(NotEnoughCreditsExchange.class);
                                }
                                return;
                            }
                        }
                        action = SharedState.creditFee>0 ? new Intent(getApplicationContext(), PurchaseCoinPulseVendingCreditsVC.class) : new Intent(getApplicationContext(), PurchaseCoinPulseVendingVC.class);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                        return;

                }
                break;
            case "T":
                // "T" devices skip every balance check and go to tiered pricing whatever their
                // units.
                action = new Intent(getApplicationContext(), TieredPricingVC.class);
                break;
            case "C" : // Channels
                // Same fee check as the meter type.
                if (SharedState.creditFee>0 && (SharedState.creditsBalance == 0 || SharedState.creditsBalance < SharedState.creditFee)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    this.overridePendingTransition(0, 0);
                    finish();
                    return;
                }
                switch(SharedState.units) {
                    case "H":
                    case "S":
                    case "M":
                            action = new Intent(getApplicationContext(), ChannelTVC.class);
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                        return;
                }
                break;
            default:
                Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                return;
        }
        // Reached only with a non-null action, since every case either sets one or returns.
        startActivity(action);
        this.overridePendingTransition(0, 0);
        finish();
    }

    /**
     * A reply without "DeviceId" is treated as a network failure. Otherwise the raw text is kept
     * in SharedState and ResponseParser.parseDeviceInfo fills the fields that routing reads. The
     * order matters: deviceLoaded is set before verifyConnection, and the icon fetch starts but is
     * not awaited before routing.
     */
    void handleDeviceResponse(String response) {
        if(!response.contains("DeviceId")) {
            showInternetIssue();
        } else {
            SharedState.deviceInfoResponse = response;
            if(ResponseParser.parseDeviceInfo(response, getApplicationContext())) {
                deviceLoaded = true;
                loadDeviceIcon(SharedState.photoFile);
                verifyConnection();
            } else {
                // Device info could not be parsed
                showInternetIssue();
            }

        }
    }

    /**
     * Cancels the timeout and unregisters both receivers before routing, so a late timeout dialog
     * or broadcast cannot fire once a route has been chosen. The animation is left to openScreen,
     * onPause or onDestroy.
     */
    void cleanupAndRoute() {
        timeoutHandler.removeCallbacks(timeoutTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        routeToNextScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device_vc);
        // The receivers are registered before the info request starts, so an early connect
        // broadcast is still delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
        // Key "4" supplies both the device id for the request and the number shown in numberLabel.
        String deviceNumber = PrefsStore.getStringValue("4", getApplicationContext());
        fetchDeviceInfo(deviceNumber);
        backgroundLayout = (RelativeLayout)this.findViewById(R.id.activity_connect_device_vc);
        // Background colour comes from key "5"; "BLUE" and any unrecognised value share the same
        // colour.
        switch(PrefsStore.getStringValue("5", getApplicationContext())) {
            case "AMBER" : backgroundLayout.setBackgroundColor(Color.parseColor("#ffc107")); break;
            case "PURPLE" : backgroundLayout.setBackgroundColor(Color.parseColor("#673ab7")); break;
            case "GREEN" : backgroundLayout.setBackgroundColor(Color.parseColor("#4caf50")); break;
            case "RED" : backgroundLayout.setBackgroundColor(Color.parseColor("#f44336")); break;
            case "BLUE" : backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4")); break;
            default : backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        numberLabel = (TextView)this.findViewById(R.id.textViewNumber);
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        connectingImage = (ImageView)findViewById(R.id.imageViewConnecting);
        animationHandler.postDelayed(animationTask, 100);
        // Starts the countdown after the request has been sent; routing or any openScreen exit
        // cancels it.
        timeoutHandler.postDelayed(timeoutTask, 18000); // 18 seconds
    }

    /**
     * Releases everything openScreen would, which covers exits that skip it, such as the direct
     * finish() calls in routeToNextScreen or the system destroying the activity.
     */
    @Override
    protected void onDestroy() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationTask);
        }
        timeoutHandler.removeCallbacks(timeoutTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Only the animation stops while the screen is hidden. The timeout keeps counting, so its
        // dialog can appear when the user comes back.
        super.onPause();
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(animationHandler!=null) {
            // onCreate has posted it already on a first start; one chain runs at a time.
            animationHandler.removeCallbacks(animationTask);
            // Resumes from the frame where it stopped, since the index lives in animationTask.
            animationHandler.post(animationTask);
        }
    }
}
