/*
 * Launch screen that plays a looping cloud animation while it runs a chain of server checks, then
 * routes to the right first screen. onCreate stops on devices without Bluetooth LE and sends a
 * short stored phone value to PhoneNumberVC. Otherwise checkVersion asks for the minimum app
 * version. A passing version fires checkBlacklisted and reportNoTransmitPhone together, and the
 * blacklist reply decides through routeByStatus between the suspended, time remaining and device
 * scan screens. Each request uses HttpsRequestTask on API 21 and above or HttpRequestTask below
 * it, each with its own handler.
 */
package com.synenex.cleartoken;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InitialScreenVC extends AppCompatActivity {
    ImageView cloudImage;
    TextView buildLabel;
    /**
     * Eleven animation frames, shown in this order, one per 100 ms tick.
     */
    int[] cloudFrames = new int[]{R.drawable.cloud, R.drawable.cloudone, R.drawable.cloudtwo,
            R.drawable.cloudthree, R.drawable.cloudfour, R.drawable.cloudfive,
            R.drawable.cloudsix, R.drawable.cloudseven, R.drawable.cloudeight, R.drawable.cloudnine, R.drawable.cloudten};

    Handler cloudHandler = new Handler();

    /**
     * A self-reposting loop: it shows frame idx, advances idx, wraps to 0 after the last frame,
     * and schedules itself again 100 ms later. It runs until removeCallbacks in onPause or
     * onDestroy. idx lives inside the Runnable, so a restarted loop continues from the frame where
     * it stopped.
     */
    Runnable cloudAnimator = new Runnable() {
        int idx = 0;

        @Override
        public void run() {
            cloudImage.setImageResource(cloudFrames[idx]);
            idx++;
            if (idx > cloudFrames.length - 1) idx = 0;
            cloudHandler.postDelayed(this, 100);
        }
    };

    /**
     * Fetches the minimum supported version as plain text. The reply arrives on
     * versionSecureHandler or versionHandler, depending on the API level.
     */
    private void checkVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new HttpsRequestTask(versionSecureHandler).fetchText("https://" + "www.payments.example/MinAndroid.aspx");
        else new HttpRequestTask(versionHandler).fetchText("https://" + "www.payments.example/MinAndroid.aspx");
    }

    /**
     * what 1 compares the built-in version 3.86 numerically with the reply. A reply of "3.9" opens
     * UpdateApp, while "3.86" or "3.5" lets launch continue. what 2 leaves for the connectivity
     * screen.
     */
    Handler versionSecureHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    Double currentVersion = Double.parseDouble("3.86");
                    Double shouldBeVersion = Double.parseDouble((String) msgFromChildThread.obj);
                    if (currentVersion < shouldBeVersion) {
                        Intent intent = new Intent(getApplicationContext(), UpdateApp.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        // Both follow-up requests start together, and only the blacklist reply
                        // drives navigation.
                        checkBlacklisted();
                        reportNoTransmitPhone();
                    }
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };
    /**
     * Same logic as versionSecureHandler, paired with HttpRequestTask below API 21.
     */
    Handler versionHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    Double currentVersion = Double.parseDouble("3.86");
                    Double shouldBeVersion = Double.parseDouble((String) msgFromChildThread.obj);
                    if (currentVersion < shouldBeVersion) {
                        Intent intent = new Intent(getApplicationContext(), UpdateApp.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        checkBlacklisted();
                        reportNoTransmitPhone();
                    }
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };


    /**
     * Fetches a value and stores the reply text under key "19". Its handlers react only to what 1,
     * so a failed request leaves the stored value unchanged and does not interrupt launch.
     */
    private void reportNoTransmitPhone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new HttpsRequestTask(noTransmitSecureHandler).fetchText("https://" + "www.payments.example/NoTransmitPhone.aspx");
        else
            new HttpRequestTask(noTransmitHandler).fetchText("https://" + "www.payments.example/NoTransmitPhone.aspx");
    }

    Handler noTransmitSecureHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    String noTransmitStr = (String) msgFromChildThread.obj;
                    PrefsStore.putStringValue("19", noTransmitStr, getApplicationContext());
                    break;
            }
        }
    };
    Handler noTransmitHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    String noTransmitStr = (String) msgFromChildThread.obj;
                    PrefsStore.putStringValue("19", noTransmitStr, getApplicationContext());

                    break;
            }
        }
    };

    /**
     * Builds a device description of the form "ANDROID-<SDK> CT-3.86 PH-<model>" and encodes its
     * spaces as %20 so it fits in the query. For example, SDK 30 with model "AB 12" gives
     * "ANDROID-30%20CT-3.86%20PH-AB%2012". Only spaces are encoded; the phone value and
     * KeyGenerator's parameters are appended as they are.
     */
    private void checkBlacklisted() {
        String deviceType = "ANDROID-" + Build.VERSION.SDK_INT +
                " CT-3.86 PH-" + Build.MODEL;
        deviceType = deviceType.replace(" ", "%20");
        String phone = PrefsStore.getStringValue("3", getApplicationContext());
        String queryUrl = "www.payments.example/services/?" +
                "func=blacklisted" +
                "&phone=" + phone +
                "&os=" + deviceType +
                KeyGenerator.buildQueryString(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new HttpsRequestTask(blacklistSecureHandler).fetchText("https://" + queryUrl);
        else new HttpRequestTask(blacklistHandler).fetchText("https://" + queryUrl);
    }

    /**
     * Passes the reply text to routeByStatus; what 2 leaves for the connectivity screen.
     */
    Handler blacklistSecureHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    String str = (String) msgFromChildThread.obj;
                    routeByStatus(str);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };
    Handler blacklistHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromChildThread) {
            switch (msgFromChildThread.what) {
                case 1:
                    String str = (String) msgFromChildThread.obj;
                    routeByStatus(str);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };

    /**
     * Replaces this screen with the connectivity screen, without a transition animation.
     */
    void openInternetIssue() {
        Intent intent = new Intent(getApplicationContext(), InternetIssueVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * An exact "TRUE" opens AccountSuspendedVC. An exact "FALSE" compares the int stored under key
     * "10" with the current Unix time in seconds. Any other text, including lower case, goes to
     * the connectivity screen. If the stored value is 600 seconds ahead of now, timeLeft is 600
     * and TimeRemainingVC opens; at zero or below, the device scan screen opens.
     */
    void routeByStatus(String status) {
        Intent intent = null;
        if (status.equals("TRUE")) {
            intent = new Intent(getApplicationContext(), AccountSuspendedVC.class);
        } else if (status.equals("FALSE")) {
            int storedExpires = PrefsStore.getIntValue("10", getApplicationContext());
            int wallTimestampNow = (int) (System.currentTimeMillis() / 1000);
            int timeLeft = storedExpires - wallTimestampNow;
            if (timeLeft > 0) {
                intent = new Intent(getApplicationContext(), TimeRemainingVC.class);
            } else intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        } else {
            openInternetIssue();
            // Returns here because openInternetIssue has already started the next screen and
            // finished this one. Falling through would call startActivity with a null intent.
            return;
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_screen_vc);
        // Without Bluetooth LE the screen shows the alert and finishes at once, and nothing below
        // runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new android.app.AlertDialog.Builder(InitialScreenVC.this)
                    .setTitle("Not Supported")
                    .setMessage("This device does not support Bluetooth Low Energy, unable to continue.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            finish();
            return;
        }
        buildLabel = (TextView) findViewById(R.id.textViewBuild);
        buildLabel.setText("3.86");
        cloudImage = (ImageView) findViewById(R.id.imageViewClouds);
        // The first animation post and the phone check run only on a fresh start. After recreation
        // from saved state both are skipped, the version check runs directly, and onResume
        // restarts the animation.
        if (savedInstanceState == null) {
            cloudHandler.postDelayed(cloudAnimator, 100);
            String phone = PrefsStore.getStringValue("3", getApplicationContext());
            // A stored value shorter than 10 characters sends the user to PhoneNumberVC before any
            // server check.
            if (phone.length() < 10) {
                Intent intent = new Intent(getApplicationContext(), PhoneNumberVC.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                return;
            }
        }
        checkVersion();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback ends the self-reposting loop, so it cannot touch
        // cloudImage after the activity is destroyed.
        if (cloudHandler != null) cloudHandler.removeCallbacks(cloudAnimator);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cloudHandler != null) cloudHandler.removeCallbacks(cloudAnimator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cloudHandler != null) {
            // onCreate has posted it already on a first start; one chain runs at a time.
            cloudHandler.removeCallbacks(cloudAnimator);
            cloudHandler.post(cloudAnimator);
        }
    }
}
