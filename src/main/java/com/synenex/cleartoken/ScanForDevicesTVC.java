/*
 * Shows a screen that scans for nearby devices, lists each one as a coloured circle with its
 * number, and passes the chosen device on to the next screen. onCreate resets the shared session
 * state, registers DeviceFoundReceiver and builds the list adapter. It then calls
 * checkLocationPermission, which leads to searchForDevices once location permission is in place.
 * Found devices arrive as local broadcasts and are appended to devices, while scanTimeout stops
 * the scan after 15 seconds and leaves for an error screen if nothing turned up. A slide-down
 * settings panel, built on demand, holds preference toggles and links, and alert changes made
 * there reach the server only when the panel closes.
 */
package com.synenex.cleartoken;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * State lives in fields because the anonymous listeners, the handlers and the timeout runnable all
 * share it with the activity.
 */
public class ScanForDevicesTVC extends AppCompatActivity {

    /**
     * Display size in pixels, read once in onCreate; the settings panel and its rows are sized as
     * fractions of these values, and the panel counts as hidden when it sits at y = -screenHeight.
     */
    int screenHeight;
    int screenWidth;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so
     * scanTimeout runs there and may touch views directly.
     */
    Handler timeoutHandler = new Handler();

    TextView messageView;
    ImageButton searchButton;
    ImageView radarForeground;
    ImageView radarBackground;
    /**
     * Created on first use in startRadar and reused afterwards, so it stays bound to the view
     * passed that first time.
     */
    ObjectAnimator radarAnimator;
    ListView listView;
    /**
     * Rows of the device list, each a map holding only the key "ctNumber". The adapter reads this
     * list directly, so every change needs notifyDataSetChanged. Row positions also index
     * SharedState.scannedDevices, so both lists must grow in the same order.
     */
    List<HashMap<String,String>> devices;
    SimpleAdapter adapter;
    /**
     * Set by the first item click so a second tap cannot start another navigation; only onCreate
     * clears it.
     */
    boolean itemClicked = false;
    /**
     * Null until the settings button is first pressed, which is why hideSettingsPanel and
     * onBackPressed check it; each press of the button replaces it with a newly built panel.
     */
    RelativeLayout settingsPanel;
    ImageButton closeButton;
    ImageButton addFundsButton;
    ImageButton receiveAlertsButton;
    ImageButton checkBalancesButton;
    ImageButton usageHistoryButton;
    ImageButton optOutButton;
    ImageButton requestServiceButton;
    ImageButton contactUsButton;
    ImageButton settingsButton;
    RelativeLayout rootLayout;
    /**
     * Set when the alerts toggle changes. hideSettingsPanel sends the alert status once and clears
     * the flag, so several toggles in one visit cost a single request carrying the final value.
     */
    boolean settingsOpen = false;
    Typeface font;

    /**
     * Prompts the user to enable location services when neither the GPS nor the
     * network provider is enabled, since scanning for devices requires them.
     */
    private boolean ensureLocationEnabled() {

        // Before Lollipop the provider check is skipped and scanning goes ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return  true;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider query has its own try, so a failure on one still lets the other be read; a
        // provider whose query throws counts as disabled.
        try {
          gps_enabled =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) { ex.printStackTrace();}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) { ex.printStackTrace(); }

        // The dialog does not block: the caller keeps scanning whatever the user picks, and Go to
        // Settings only opens the system location screen.
        if (!gps_enabled && !network_enabled) {
            // notify user
            new AlertDialog.Builder(this)
                    .setMessage("Since Android now requires Location Services, please make they are enabled in order to connect to devices.")
                    .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            ScanForDevicesTVC.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Got it",null)
                    .show();
        }
        // The result is true on every path, and searchForDevices does not read it.
        return true;
    }

    private boolean checkLocationPermission() {
        int curapiVersion = android.os.Build.VERSION.SDK_INT;

        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        // When fine location is already granted, or the platform is older than M where runtime
        // requests do not exist, the scan starts at once and true is returned.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (curapiVersion >= android.os.Build.VERSION_CODES.M) {
                // If the user declined before, a rationale dialog comes first and only its
                // positive button issues the request; cancelling the dialog leaves the screen
                // without a scan.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission is needed");
                    alertBuilder.setMessage("Android now requires Location permissions when using Bluetooth, however Acme does NOT access any location services.");

                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 41 routes the answer to onRequestPermissionsResult,
                            // which starts the scan on a grant.
                            ActivityCompat.requestPermissions(ScanForDevicesTVC.this, new String[] { permission }, 41);
                        } }
                    );

                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { permission }, 41);
                }
                // False means the scan is deferred until the permission answer arrives.
                return false;
            }
            searchForDevices();
            return true;
        }
        searchForDevices();
        return true;
    }

    void hideSettingsPanel() {

        // Slides the panel up by a full screen height over 300 ms; it stays in the view tree
        // off-screen rather than being removed.
        if (settingsPanel != null) ObjectAnimator.ofFloat(settingsPanel,"y", (int) -(1.0 * screenHeight)).setDuration(300).start();

        // Pending alert changes are pushed here, so the server sees only the state in place when
        // the panel closes.
        if (settingsOpen) {
            updateAlertStatus();
            settingsOpen = false;
        }
    }

    /**
     * Receives the result of fetchCreditsAccounts on the thread that created the activity. Only
     * messages with what == 1 are read, with obj taken as the response text, and only a reply
     * containing "Accounts" is passed to ResponseParser to be stored.
     */
    Handler scansHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String response = (String) msg.obj;
                    if (response.contains("Accounts")) {
                        ResponseParser.storeAccountCount(response,getApplicationContext());
                    }
                }
            }
        };

    /**
     * Result handler for the Lollipop-and-later path of updateAlertStatus; what == 2 is the only
     * case acted on and shows a connection toast, and any other message is dropped.
     */
    Handler httpsResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) Toast.makeText(getApplicationContext(),"Unable to update settings - internet connection issue.",Toast.LENGTH_LONG).show();
        }
    };

    void fetchCreditsAccounts() {
        // Asks the server for the account list of the number stored under key "3", with
        // KeyGenerator's query parameters appended; the reply goes to scansHandler.
        String urlStr = "www.service-api.example/services/?func=getCreditsAccounts&phone=" + PrefsStore.getStringValue("3",getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext());

        // Both branches request the same https URL and report to the same handler; they differ
        // only in which task class performs the request, chosen by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpsTask = new HttpsRequestTask(scansHandler);
            httpsTask.fetchText("https://"+urlStr);
        } else {
            HttpRequestTask httpTask = new HttpRequestTask(scansHandler);
            httpTask.fetchText("https://"+urlStr);
        }
    }

    void searchForDevices() {

        // The location prompt is shown first but does not stop the scan from starting.
        ensureLocationEnabled();

        Log.i("ScanForDevices","Entering searchForDevices()");
        // Fresh lists replace the shared scan results, and the visible rows are cleared and
        // redrawn, so list positions restart at zero and stay aligned with
        // SharedState.scannedDevices.
        SharedState.scannedRecords = new ArrayList<HashMap<String, String>>();
        SharedState.scannedDevices = new ArrayList<>();
        devices.clear();
        adapter.notifyDataSetChanged();

        // The first search creates the BLE session with this activity; later searches reuse that
        // session and only restart scanning.
        if (SharedState.clientSession == null) {
            SharedState.clientSession = new BleManager(getApplicationContext(),this);
        } else {
            SharedState.clientSession.startScan();
        }
        startRadar(radarForeground);

        // After 15000 ms scanTimeout stops the scan; an item click cancels it with removeCallbacks
        // before it can fire.
        timeoutHandler.postDelayed(scanTimeout,15000);
    }

    void buildSettingsPanel() {

        // The panel covers the whole screen. Rows hang from the top, row k starting at k × 10% of
        // the height and each 10% tall, while the close row is the only one aligned to the bottom.
        RelativeLayout.LayoutParams tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(1.0*screenHeight));

        settingsPanel = new RelativeLayout(this);
        // The alpha byte ee keeps the panel nearly opaque over the scan screen.
        settingsPanel.setBackgroundColor(Color.parseColor("#ee1F1E25"));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(1.0*screenHeight));
        rootLayout.addView(settingsPanel, tvLP);

        // Moved above the screen instantly, so it can slide in at the end of this method once
        // every row has been added.
        ObjectAnimator.ofFloat(settingsPanel,"y", (int) -(1.0 * screenHeight)).setDuration(0).start();

        closeButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.08*screenHeight));
        closeButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButton.setBackgroundResource((R.drawable.close_settings));
        settingsPanel.addView(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
            }
        });


        addFundsButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        addFundsButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Rows use topMargin = (int)(0.1 × height) × index; on a 2000-pixel screen row 0 sits at
        // 0, row 3 at 600 and row 6 at 1200.
        tvLP.topMargin = (int)(0.1*screenHeight)*0;
        addFundsButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(addFundsButton);

        TextView optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        // Labels sit 2.5% of the height below their row's top, and rows 1 and 4 use 3%. On a
        // 2000-pixel screen row 0's label starts at 50 and row 3's at 50 + 600 = 650.
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*0*0.1);
        tvLP.leftMargin = (int) (0.05*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Add Funds");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);


        ImageView iconView = new ImageView(this);
        // The arrow icon is a square sized from the width and placed at 88% across, so it keeps
        // its shape on any aspect ratio.
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*0*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconView.setImageResource(R.drawable.right_arrow);
        settingsPanel.addView(iconView);


        // Hides the panel, then opens the funding page in whatever app handles ACTION_VIEW; this
        // activity keeps running underneath.
        addFundsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.funding-portal.example/AddFunds/FundingMethod.aspx"));
                startActivity(i);
                // Passing 0, 0 turns off the window transition animation, as every screen change
                // in this class does.
                overridePendingTransition(0, 0);

            }
        });

        receiveAlertsButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        receiveAlertsButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*1;
        receiveAlertsButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(receiveAlertsButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.03*screenHeight) + (int)(screenHeight*1*0.1);
        tvLP.leftMargin = (int) (0.04*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Receive Alerts");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);

        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.03*screenHeight) + (int)(screenHeight*1*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Kept final so the click listener below can swap its image.
        final ImageView receiveAlertsIcon = iconView;
        // A true value under key "16" shows the box unchecked, and updateAlertStatus sends OFF for
        // it, so a checked box means alerts are on.
        if (PrefsStore.getBooleanValue("16",getApplicationContext())) {
            receiveAlertsIcon.setImageResource(R.drawable.unchecked_box);
        } else {
            receiveAlertsIcon.setImageResource(R.drawable.checked_box);
        }
        settingsPanel.addView(iconView);

        receiveAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image set first is always replaced by one of the branches below; each click
                // flips key "16" and sets the box to match the new value.
                receiveAlertsIcon.setImageResource(R.drawable.unchecked_box);
                if (PrefsStore.getBooleanValue("16",getApplicationContext())) {
                    PrefsStore.putBooleanValue("16", false, getApplicationContext());
                    receiveAlertsIcon.setImageResource(R.drawable.checked_box);
                } else {
                    PrefsStore.putBooleanValue("16", true, getApplicationContext());
                    receiveAlertsIcon.setImageResource(R.drawable.unchecked_box);
                }

                settingsOpen = true;    // To be handled when overlay closes

            }
        });




        checkBalancesButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        checkBalancesButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*2;
        checkBalancesButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(checkBalancesButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*2*0.1);
        tvLP.leftMargin = (int) (0.04*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Check Balances");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);


        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*2*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconView.setImageResource(R.drawable.right_arrow);
        settingsPanel.addView(iconView);

        checkBalancesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
                // Opens the balances screen. The panel is hidden first, so it is already out of
                // the way when the user comes back to this activity.
                Intent launchTvc = new Intent((android.content.Context)getApplicationContext(),CreditsBalanceTVC.class);
                startActivity(launchTvc);
                overridePendingTransition(0, 0);

            }
        });

        usageHistoryButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        usageHistoryButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*3;
        usageHistoryButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(usageHistoryButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*3*0.1);
        tvLP.leftMargin = (int) (0.04*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Usage History");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);


        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*3*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconView.setImageResource(R.drawable.right_arrow);
        settingsPanel.addView(iconView);

        usageHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
                Intent launchTvc = new Intent((android.content.Context)getApplicationContext(),TransactionHistoryTVC.class);
                startActivity(launchTvc);
                overridePendingTransition(0, 0);

            }
        });

        optOutButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        optOutButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*4;
        optOutButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(optOutButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.03*screenHeight) + (int)(screenHeight*4*0.1);
        tvLP.leftMargin = (int) (0.04*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Opt out of Rewards");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);

        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.03*screenHeight) + (int)(screenHeight*4*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        final ImageView optOutIcon = iconView;
        // Unlike the alerts box, true under key "26" shows as checked. This toggle is only stored
        // locally, with no server call and no change to settingsOpen.
        iconView.setImageResource(PrefsStore.getBooleanValue("26",getApplicationContext()) ? R.drawable.checked_box : R.drawable.unchecked_box);
        settingsPanel.addView(iconView);

        optOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optOutIcon.setImageResource(R.drawable.unchecked_box);
                if (PrefsStore.getBooleanValue("26",getApplicationContext())) {
                    PrefsStore.putBooleanValue("26", false,getApplicationContext());
                    optOutIcon.setImageResource(R.drawable.unchecked_box);
                } else {
                    PrefsStore.putBooleanValue("26",true,getApplicationContext());
                    optOutIcon.setImageResource(R.drawable.checked_box);
                }
            }
        });


        requestServiceButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        requestServiceButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*5;
        requestServiceButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(requestServiceButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*5*0.1);
        tvLP.leftMargin = (int) (0.05*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Request Service");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);


        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*5*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconView.setImageResource(R.drawable.right_arrow);
        settingsPanel.addView(iconView);

        requestServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();

                // Builds the devid parameter from every record of the last scan. Each map's values
                // are printed as a list, stripped of brackets and followed by %7C, the URL
                // encoding of |. Records {a=123} and {b=456} give 123%7C456%7C, and a map holding
                // several values would join them with a comma and space.
                Iterator<HashMap<String,String>> it = SharedState.scannedRecords.iterator();
                String devIDs = "";
                while(it.hasNext()) {
                    HashMap<String,String> record = it.next();

                    String value = record.values().toString().replace("[","").replace("]","");
                    devIDs = devIDs + value + "%7C";
                }

                // With no records the parameter still carries a lone separator rather than an
                // empty value.
                if (devIDs.equals("")) devIDs = "%7C";

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-portal.example/sr.aspx?phone=" + PrefsStore.getStringValue("3",getApplicationContext()) + "&devid=" + devIDs));
                startActivity(i);
                overridePendingTransition(0, 0);

            }
        });

        contactUsButton = new ImageButton((this));
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        contactUsButton.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLP.topMargin = (int)(0.1*screenHeight)*6;
        contactUsButton.setBackgroundResource((R.drawable.menu_option_background));
        settingsPanel.addView(contactUsButton);

        optionLabel = new TextView(this);
        tvLP = new RelativeLayout.LayoutParams(screenWidth,(int)(0.1*screenHeight));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*6*0.1);
        tvLP.leftMargin = (int) (0.06*screenWidth);
        optionLabel.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optionLabel.setText("Contact Us");
        optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        optionLabel.setTextColor(Color.WHITE);
        settingsPanel.addView(optionLabel);


        iconView = new ImageView(this);
        tvLP = new RelativeLayout.LayoutParams((int)(0.07*screenWidth),(int)(0.07*screenWidth));
        tvLP.topMargin = (int) (0.025*screenHeight) + (int)(screenHeight*6*0.1);
        tvLP.leftMargin = (int) (0.88*screenWidth);
        iconView.setLayoutParams(tvLP);
        tvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconView.setImageResource(R.drawable.right_arrow);
        settingsPanel.addView(iconView);

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company-site.example/contact.aspx"));
                startActivity(i);
                overridePendingTransition(0, 0);

            }
        });


        // Brought to front so it draws above the list and radar, then slid down to y = 0 over 200
        // ms.
        settingsPanel.bringToFront();
        settingsPanel.invalidate();

        ObjectAnimator.ofFloat(settingsPanel,"y", 0).setDuration(200).start();
    }

    /**
     * Same behaviour as httpsResultHandler, used by the pre-Lollipop branch of updateAlertStatus.
     */
    Handler httpResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) Toast.makeText(getApplicationContext(),"Unable to update settings - internet connection issue.",Toast.LENGTH_LONG).show();
        }
    };

    Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {

            // Without a session there is no scan to stop, so the runnable does nothing.
            if (SharedState.clientSession != null) {
                Log.i("ScanForDevices","Runnable triggered");
                SharedState.clientSession.stopScan();
                stopRadar();
                // Only an empty list leads away, and the isDestroyed check keeps a late callback
                // from starting a screen for an activity already gone. The message is stored under
                // key "13" before DeniedMessageVC is started, and this activity then finishes.
                if (devices.size() == 0 && !isDestroyed()) {
                    PrefsStore.putStringValue("13", "Unable to locate any Acme devices within range.\n\nPlease be sure that Bluetooth is turned ON.\n\nIf Bluetooth is on and devices are within range, then try restarting your phone.", getApplicationContext());
                    Intent i = new Intent(getApplicationContext(), DeniedMessageVC.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }
    };

    void startRadar(ImageView imageView) {
        // Switches the screen to its searching state: the radar images show, the message changes
        // and the search button hides until stopRadar.
        radarBackground.setVisibility(View.VISIBLE);
        radarForeground.setVisibility(View.VISIBLE);
        messageView.setText("Searching for devices");
        searchButton.setVisibility(View.INVISIBLE);

        // Built once as a linear, endlessly repeating turn to 360 degrees every 1250 ms, so the
        // sweep speed stays constant.
        if (radarAnimator == null) {
            radarAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 360);
            radarAnimator.setInterpolator(new LinearInterpolator());
            radarAnimator.setRepeatCount(Animation.INFINITE);
            radarAnimator.setDuration(1250);
        }

        // Calling start on an animator that already ran restarts it from the beginning.
        radarAnimator.start();

        Log.i("ScanForDevices","Radar Started");
    }

    void stopRadar() {
        radarBackground.setVisibility(View.INVISIBLE);
        radarForeground.setVisibility(View.INVISIBLE);
        messageView.setText("Search again");
        searchButton.setVisibility(View.VISIBLE);
        // The null check covers a stop before any radar start, such as after a denied permission;
        // end jumps the rotation to 360 degrees, which looks the same as the resting position.
        if (radarAnimator != null) radarAnimator.end();
    }

    /**
     * Listens for local "found_device" broadcasts and appends the "message" extra as a new row's
     * number. Rows are not deduplicated here, so each broadcast adds one. LocalBroadcastManager
     * delivers on the main thread, so the adapter can be notified directly.
     */
    private BroadcastReceiver DeviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String,String> newItem = new HashMap<String,String>();
            newItem.put("ctNumber",intent.getStringExtra("message"));
            devices.add(newItem);
            adapter.notifyDataSetChanged();
        }
    };

    void updateAlertStatus() {
        String onOff = "ON";

        // Key "16" true sends OFF and false sends ON, so the request matches the alerts box as the
        // user last left it.
        if (PrefsStore.getBooleanValue("16",getApplicationContext())) {
            onOff = "OFF";
        }

        // For key "16" false the URL carries &onOff=ON followed by KeyGenerator's parameters.
        String urlStr = "www.service-api.example/services/?func=alertStatus&phone=" + PrefsStore.getStringValue("3",getApplicationContext()) + "&onOff=" + onOff + KeyGenerator.buildQueryString(getApplicationContext());

        // The branch only picks the task class by API level; each class reports to its own
        // handler, and both handlers show the same toast on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpsTask = new HttpsRequestTask(httpsResultHandler);
            httpsTask.fetchText("https://"+urlStr);
        } else {
            HttpRequestTask httpTask = new HttpRequestTask(httpResultHandler);
            httpTask.fetchText("https://"+urlStr);
        }

    }


    /**
     * Every request code is handled alike, since this activity asks for only one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without the permission a scan finds nothing, so the screen waits on Search again instead.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) searchForDevices();
        else stopRadar();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On success starts scanning again, otherwise shows the Bluetooth required screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 41 is acted on; results for any other code fall through and are
        // ignored.
        switch (requestCode) {
            case 41: {
                if (resultCode == RESULT_OK) {
                    searchForDevices();
                } else {
                    Intent i = new Intent(getApplicationContext(), BluetoothRequiredVC.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
                break;

            }
        }
    }

    @Override
    public void onBackPressed() {
        // The panel counts as open when settingsOpen is set or it sits below its hidden y of
        // -screenHeight. On a 2000-pixel screen, a panel at y = 0 or mid-slide at -800 is hidden
        // instead of the screen being left.
        if (settingsOpen || (settingsPanel != null && settingsPanel.getY() > -screenHeight)) hideSettingsPanel();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate, so broadcasts stop adding rows to a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DeviceFoundReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_for_devices_tvc);

        // Pixel size is read before any other view work because the settings panel and back
        // handling depend on it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        TextView vName = (TextView) findViewById(R.id.textView15);
        vName.setText("(v3.86)");


        rootLayout = (RelativeLayout) findViewById(R.id.activity_main);

        PrefsStore.getBooleanValue("6",getApplicationContext());
        PrefsStore.putStringValue("24","0.00",getApplicationContext());

        // Resets the session fields in SharedState to their starting values each time this screen
        // is created.
        SharedState.visitCount = 0;
        SharedState.activationKey = "";
        SharedState.tokenRequested = false;
        SharedState.deviceReady = false;
        SharedState.creditsLeft = 0;
        SharedState.selectedCredits = 0;
        SharedState.coinAudit = "";
        SharedState.tokenAudit = "";
        SharedState.receiptText = "";
        SharedState.deviceIcon = null;

        itemClicked = false;

        // The shared scan lists are emptied in place when they exist; the code takes
        // scannedDevices to be present whenever scannedRecords is.
        if (SharedState.scannedRecords != null) {
            SharedState.scannedRecords.clear();
            SharedState.scannedDevices.clear();
        } else {
            SharedState.scannedRecords = new ArrayList<HashMap<String, String>>();
            SharedState.scannedDevices = new ArrayList<>();
        }

        // Registered before any scan starts so no found_device broadcast is missed; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(DeviceFoundReceiver,new IntentFilter("found_device"));

        font = Typeface.createFromAsset(getAssets(), "fonts/rimouskisb.ttf");

        radarForeground = (ImageView) findViewById(R.id.imageViewRadarFG);
        radarBackground = (ImageView) findViewById(R.id.imageViewRadarBG);
        messageView = (TextView) findViewById(R.id.textViewMessage);
        messageView.setTypeface(font);
        searchButton = (ImageButton) findViewById(R.id.buttonSearch);
        // Hidden until stopRadar shows it after a scan ends.
        searchButton.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.lvButtons);

        // Both columns read "ctNumber": the first fills the number text, and the second feeds the
        // binder that colours the circle.
        String[] fields = new String[] {"ctNumber", "ctNumber"};
        devices = new ArrayList<HashMap<String,String>>();

        //
        // Building row view which was defined in row_layout_circles
        //
        adapter = new SimpleAdapter(this,devices,R.layout.row_layout_circles,fields,new int[]{R.id.tvNumber,R.id.imageViewCircle});

        // Picks a circle colour from the last digit of a five-character number. Digits map to
        // slots as 0→0, 5→1, 1→2, 6→3 and so on, then slots are paired, so digits d and d+5 share
        // a colour: 0/5 amber, 1/6 purple, 2/7 green, 3/8 blue, 4/9 red. For "12347" the digit 7
        // gives slot 5 and green.
        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String bindString)
            {
                String fullNumber = data.toString();
                int color = 0;
                // Any number not exactly five characters after trimming, or starting with NO, gets
                // slot 10, which only the default case handles, giving black.
                if ((fullNumber.trim().length() != 5) || (data.toString().startsWith("NO"))) color = 10;
                else {
                    String codedRegister = data.toString().substring(4);
                    switch (codedRegister) {
                        case "0":
                            color = 0;
                            break;
                        case "1":
                            color = 2;
                            break;
                        case "2":
                            color = 4;
                            break;
                        case "3":
                            color = 6;
                            break;
                        case "4":
                            color = 8;
                            break;
                        case "5":
                            color = 1;
                            break;
                        case "6":
                            color = 3;
                            break;
                        case "7":
                            color = 5;
                            break;
                        case "8":
                            color = 7;
                            break;
                        case "9":
                            color = 9;
                            break;
                        default:
                            // A non-digit last character gets -1, which the switch below groups
                            // with green.
                            color = -1;
                            break;
                    }
                }


                int resID = 0;
                switch (color) {
                    case 0:
                    case 1:
                        resID = R.drawable.button_amber;
                        break;
                    case 2:
                    case 3:
                        resID = R.drawable.button_purple;
                        break;
                    case -1:
                    case 4:
                    case 5:
                        resID = R.drawable.button_green;
                        break;
                    case 6:
                    case 7:
                        resID = R.drawable.button_blue;
                        break;
                    case 8:
                    case 9:
                        resID = R.drawable.button_red;
                        break;
                    default:
                        resID = R.drawable.button_black;
                        break;
                }


                ImageView imageView = (ImageView) view.findViewById(R.id.imageViewCircle);
                // The binder runs for both bound views and gives only the circle image a
                // background. Returning false lets SimpleAdapter continue with its own binding,
                // which puts the number in the text view.
                if (view.equals(imageView)) {
                    ImageView iView = (ImageView) view.findViewById(R.id.imageViewCircle);
                    iView.setBackgroundResource(resID);
                }
                return false;
            }
        };

        adapter.setViewBinder(binder);

        //
        // Add our customized row layout into the list view
        //
        listView.setAdapter(adapter);
        // A transparent selector means tapping a row shows no highlight.
        listView.setSelector(((android.R.color.transparent)));



        ListView tvListView = (ListView) findViewById(R.id.lvButtons);

        tvListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView<?> a, View v,int position, long id)
            {

                int codedRegister = 1;

                // Guards against double taps: the first tap wins and later ones return at once.
                if (itemClicked) return;
                itemClicked = true;

                // Stops scanning, cancels the pending timeout so it cannot send the user to the
                // error screen after navigation, and resets the radar.
                SharedState.clientSession.stopScan();
                timeoutHandler.removeCallbacks(scanTimeout);
                stopRadar();

                String fullNumber = devices.get(position).get("ctNumber");
                // The chosen number is stored under key "4", and its colour name is stored under
                // key "5" further down.
                PrefsStore.putStringValue("4",fullNumber,getApplicationContext());

                // The row position indexes SharedState.scannedDevices, which relies on both lists
                // being filled in the same order.
                SharedState.selectedDevice = SharedState.scannedDevices.get(position);

                // Uses the same digit-to-slot mapping as the binder, except that the NO test here
                // runs on the trimmed number.
                if ((fullNumber.trim().length() != 5) || (fullNumber.trim().startsWith("NO"))) codedRegister = 10;
                else {
                    String selectedRegister = fullNumber.substring(4);
                    switch (selectedRegister) {
                        case "0":
                            codedRegister = 0;
                            break;
                        case "1":
                            codedRegister = 2;
                            break;
                        case "2":
                            codedRegister = 4;
                            break;
                        case "3":
                            codedRegister = 6;
                            break;
                        case "4":
                            codedRegister = 8;
                            break;
                        case "5":
                            codedRegister = 1;
                            break;
                        case "6":
                            codedRegister = 3;
                            break;
                        case "7":
                            codedRegister = 5;
                            break;
                        case "8":
                            codedRegister = 7;
                            break;
                        case "9":
                            codedRegister = 9;
                            break;
                        default:
                            codedRegister = -1;
                            break;
                    }
                }


                // Slot 10 matches no case, so key "5" keeps whatever value it held before.
                switch (codedRegister) {
                    case 0:
                    case 1:
                        PrefsStore.putStringValue("5","AMBER",getApplicationContext());
                        break;
                    case 2:
                    case 3:
                        PrefsStore.putStringValue("5","PURPLE",getApplicationContext());
                        break;
                    case -1:
                    case 4:
                    case 5:
                        PrefsStore.putStringValue("5","GREEN",getApplicationContext());
                        break;
                    case 6:
                    case 7:
                        PrefsStore.putStringValue("5","BLUE",getApplicationContext());
                        break;
                    case 8:
                    case 9:
                        PrefsStore.putStringValue("5","RED",getApplicationContext());
                        break;
                }

                // A number containing FF... leads to DeniedMessageVC with a message stored under
                // key "13", and every other number goes to ConnectDeviceVC; both paths finish this
                // activity.
                if (fullNumber.contains("FF...")) {
                    Intent i = new Intent(getApplicationContext(), DeniedMessageVC.class);
                    PrefsStore.putStringValue("13", "This device must be returned to Acme. Somehow it escaped our QA procedures - oops!", getApplicationContext());
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    Intent i = new Intent(getApplicationContext(), ConnectDeviceVC.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }

            }
        });

        searchButton.setVisibility(View.INVISIBLE);
        // Search again rechecks permission first, so a permission revoked between scans is
        // requested again.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermission();
            }
        });

        // The first scan starts here, after the adapter and the views it touches exist;
        // searchForDevices clears devices and notifies the adapter, so calling it earlier would
        // hit null fields.
        checkLocationPermission();

        settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new panel on top of rootLayout and slides it in.
                buildSettingsPanel();
            }
        });

        // Runs on every creation; the reply only updates stored account data through scansHandler.
        fetchCreditsAccounts();

    }
}
