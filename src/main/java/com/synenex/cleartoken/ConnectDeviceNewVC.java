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
        this.openScreen(ScanForDevicesTVC.class);
    }

    RelativeLayout backgroundLayout;
    TextView numberLabel;
    ImageView connectingImage;
    int[] connectingFrames = {R.drawable.connecting,
            R.drawable.connectingone, R.drawable.connectingtwo, R.drawable.connectingthree, R.drawable.connectingfour, R.drawable.connectingfive};
    Handler animationHandler = new Handler();
    Runnable animationTask = new Runnable() {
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
                AppState.qrCodeImage = (Bitmap)msg.obj;
            }
        }};
    @SuppressLint("HandlerLeak")
    Handler iconHandler = new Handler() {
 @Override
    public void handleMessage(Message msg) {
     if(msg.what == 1) {
        AppState.qrCodeImage = (Bitmap)msg.obj;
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
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(AppState.clientSession != null) {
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

    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cleanupAndRoute();
        }
    };

    void verifyConnection() {
        if(AppState.clientSession == null || AppState.selectedDevice == null) {
            new AlertDialog.Builder(ConnectDeviceNewVC.this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openScreen(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cleanupAndRoute();
    }

    void openScreen(Class<?> activity) {
        BleManager client = AppState.clientSession;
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

    void loadDeviceIcon(String photo) {
        if(photo.trim().equals("") || photo.trim().equals("NOPHOTOFILESELECTED")) {
        } else {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                HttpsTask https = new HttpsTask(iconHandler);
                https.fetchBitmap("https://www.vendor.example/AppIconsNew/" + photo + ".png");
            } else {
                HttpTask http = new HttpTask(legacyIconHandler);
                http.fetchBitmap("http://www.vendor.example/AppIconsNew/" + photo + ".png");
            }
        }
    }

    void fetchDeviceInfo(String deviceId) {
        String url = "www.vendor.example/services/?func=getAllInfo&phone="
                + SettingsStore.getStringValue("3", getApplicationContext())
                + "&device=" + deviceId.trim()
                + AccountIdProvider.buildQueryString(getApplicationContext());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            HttpsTask https = new HttpsTask(infoHandler);
            https.fetchText("https://" + url);
        } else {
            HttpTask http = new HttpTask(legacyInfoHandler);
            http.fetchText("http://" + url);
        }
    }

    void routeToNextScreen() {
        if(AppState.exchangeType.equals("X")) {
            startActivity(new Intent(getApplicationContext(), ExchangePrototype.class));
            this.overridePendingTransition(0, 0);
            finish();
            return;
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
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
        if(AppState.isConnected==true && AppState.taxRate == 0 && SettingsStore.getStringValue("14", getApplicationContext()).equals("")) {
            startActivity(new Intent(getApplicationContext(), AccountValidationVC.class));
            this.overridePendingTransition(0, 0);
            finish();
            return;
        }
        Intent action = null;
        switch(AppState.exchangeType) {
            case "M": // Meters
                if (AppState.taxRate>0 && (AppState.minAmount == 0 || AppState.minAmount < AppState.taxRate)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    this.overridePendingTransition(0, 0);
                    finish();
                    return;
                }
                switch (AppState.tokenSymbol) {
                    case "M":
                    case "H":
                        action = AppState.taxRate>0 ? new Intent(getApplicationContext(), PurchaseMeterCreditsVC.class) : new Intent(getApplicationContext(), PurchaseMeterVC.class);
                        break;
                    case "D":
                        action = AppState.taxRate>0 ? new Intent(getApplicationContext(), PurchaseMeterDailyCreditsVC.class) : new Intent(getApplicationContext(), PurchaseMeterDailyVC.class);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                        return;

                }
                break;
            case "V": // VendingMachine
                if(!AppState.tokenSymbol.equals("S") && !AppState.tokenSymbol.equals("M") && !AppState.tokenSymbol.equals("H")) {
                    Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                    return;
                }
                double balance = BalanceParser.parseLocalAmount(SettingsStore.getStringValue("22", getApplicationContext()));
                int credits = (int)(balance / 0.25);
                if(AppState.minAmount + credits <= 0) {
                    if (AppState.refreshToken.equals("CRE")) {
                        openScreen(NotEnoughCreditsVC.class);
                    } else if (AppState.refreshToken.equals("EXC")) {
                        openScreen(NotEnoughExchange.class);
                    } else {
                        openScreen(NotEnoughCreditsExchange.class);
                    }
                    return;
                }
                action = new Intent(getApplicationContext(), PurchaseVendingSecondsCreditsVC.class);
                break;
            case "P" : // Coin Pulse
                String sym = AppState.tokenSymbol;
                switch (sym) {
                    case "C":
                            if(AppState.taxRate>0){
                                // Quick check for 0 balance scans
                                double qA = AppState.minAmount;
                                double qB = BalanceParser.parseLocalAmount(SettingsStore.getStringValue("22", getApplicationContext()));
                                if(SettingsStore.getStringValue("25", getApplicationContext()).equals("") && qA <= 0 && qB ==0 &&
                                        (AppState.deviceAddress.equals("CSCPC") ||
                                                AppState.deviceAddress.equals("CSCGH") ||
                                                AppState.deviceAddress.equals("CSCGG") ||
                                                AppState.deviceAddress.equals("UOFW") ||
                                                AppState.deviceAddress.equals("901JASMINE") ||
                                                AppState.deviceAddress.equals("KENNEBEC") )) {
                                    openScreen(TransitionMenuVC.class);
                                    return;
                                }
                                if(AppState.minAmount <= 0 && qB < 0.25) {
                                    if (AppState.refreshToken.equals("CRE")) {
                                        openScreen(NotEnoughCreditsVC.class);
                                    } else if (AppState.refreshToken.equals("EXC")) {
                                        openScreen(NotEnoughExchange.class);
                                    } else {
                                        openScreen(NotEnoughCreditsExchange.class);
                                    }
                                    return;
                                }
                            }
                        action = AppState.taxRate>0 ? new Intent(getApplicationContext(), PurchaseCoinPulseCreditsVC.class) : new Intent(getApplicationContext(), PurchaseCoinPulseVC.class);
                        break;
                    case "V":
                        if(AppState.taxRate>0) {
                            double qB = BalanceParser.parseLocalAmount(SettingsStore.getStringValue("22", getApplicationContext()));
                            if(SettingsStore.getStringValue("25", getApplicationContext()).equals("") && AppState.minAmount <= 0 && qB ==0 &&
                                    (AppState.deviceAddress.equals("CSCPC") ||
                                    AppState.deviceAddress.equals("CSCGH") ||
                                    AppState.deviceAddress.equals("CSCGG") ||
                                    AppState.deviceAddress.equals("UOFW") ||
                                    AppState.deviceAddress.equals("901JASMINE") ||
                                    AppState.deviceAddress.equals("KENNEBEC") )) {
                                openScreen(TransitionMenuVC.class);
                                return;
                            }
                            int creds = (int)(BalanceParser.parseLocalAmount(SettingsStore.getStringValue("22", getApplicationContext())) / 0.25);
                            if(AppState.taxRate > (AppState.minAmount + creds)) {
                                if (AppState.refreshToken.equals("CRE")) {
                                    openScreen(NotEnoughCreditsVC.class);
                                } else if (AppState.refreshToken.equals("EXC")) {
                                    openScreen(NotEnoughExchange.class);
                                } else {
                                    openScreen(NotEnoughCreditsExchange.class);
                                }
                                return;
                            }
                        }
                        action = AppState.taxRate>0 ? new Intent(getApplicationContext(), PurchaseCoinPulseVendingCreditsVC.class) : new Intent(getApplicationContext(), PurchaseCoinPulseVendingVC.class);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Type and Units for this device not coded yet", Toast.LENGTH_LONG).show();
                        return;

                }
                break;
            case "T":
                action = new Intent(getApplicationContext(), TieredPricingVC.class);
                break;
            case "C" : // Channels
                if (AppState.taxRate>0 && (AppState.minAmount == 0 || AppState.minAmount < AppState.taxRate)) {
                    startActivity(new Intent(getApplicationContext(), NotEnoughCreditsVC.class));
                    this.overridePendingTransition(0, 0);
                    finish();
                    return;
                }
                switch(AppState.tokenSymbol) {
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
        startActivity(action);
        this.overridePendingTransition(0, 0);
        finish();
    }

    void handleDeviceResponse(String response) {
        if(!response.contains("DeviceId")) {
            showInternetIssue();
        } else {
            AppState.serverUrl = response;
            if(BalanceParser.parseDeviceInfo(response, getApplicationContext())) {
                loadDeviceIcon(AppState.orderId);
                verifyConnection();
            } else {
                // Device info could not be parsed
                showInternetIssue();
            }

        }
    }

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
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
        String deviceNumber = SettingsStore.getStringValue("4", getApplicationContext());
        fetchDeviceInfo(deviceNumber);
        backgroundLayout = (RelativeLayout)this.findViewById(R.id.activity_connect_device_vc);
        switch(SettingsStore.getStringValue("5", getApplicationContext())) {
            case "AMBER" : backgroundLayout.setBackgroundColor(Color.parseColor("#ffc107")); break;
            case "PURPLE" : backgroundLayout.setBackgroundColor(Color.parseColor("#673ab7")); break;
            case "GREEN" : backgroundLayout.setBackgroundColor(Color.parseColor("#4caf50")); break;
            case "RED" : backgroundLayout.setBackgroundColor(Color.parseColor("#f44336")); break;
            case "BLUE" : backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4")); break;
            default : backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        numberLabel = (TextView)this.findViewById(R.id.textViewNumber);
        numberLabel.setText(SettingsStore.getStringValue("4", getApplicationContext()));
        connectingImage = (ImageView)findViewById(R.id.imageViewConnecting);
        animationHandler.postDelayed(animationTask, 100);
        timeoutHandler.postDelayed(timeoutTask, 18000); // 18 seconds
    }

    @Override
    protected void onDestroy() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationTask);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(animationHandler!=null) animationHandler.post(animationTask);
    }
}
