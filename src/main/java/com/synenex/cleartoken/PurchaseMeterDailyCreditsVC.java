/*
 * Shows a one-step purchase screen whose contents depend on the time of day. onCreate themes the
 * views and wires the listeners, then calls checkMeterHours last. checkMeterHours either fills the
 * labels through showDailyCredits, which also writes SharedState.creditsLeft, or hides the pay
 * controls when the current time is outside the daily window or the window cannot be parsed. The
 * pay button sets incrementsBought to "1", stores the amount and units texts in PrefsStore and
 * opens BuyAndActivateVC. Six taps on the top image between periodic resets open
 * ResetClearTokenVC, and back disconnects the GATT session and returns to ScanForDevicesTVC.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily variant: always sells exactly one step, and only inside the daily window given by
 * SharedState.dayBegin and SharedState.dayEnd.
 */
public class PurchaseMeterDailyCreditsVC extends Activity {

    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton exitButton;
    TextView actionTextLabel;
    TextView balanceLabel;
    /**
     * Counts taps on the top image since the last reset; reaching six opens ResetClearTokenVC.
     */
    int tapCount = 0;

    /**
     * Handler() binds to the Looper of the creating thread, so resets run on the UI thread
     * alongside the tap listener.
     */
    Handler handler = new Handler();

    /**
     * Clears tapCount and reposts itself every 3000 ms until onDestroy removes it.
     */
    Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            handler.postDelayed(resetTapRunnable, 3000);
        }
    };


    /**
     * An empty begin or an empty end means there is no window, so the credits show and payment
     * stays available.
     */
    void checkMeterHours() {
        if (SharedState.dayBegin.equals("")) {
            showDailyCredits();
            return;
        }
        if (SharedState.dayEnd.equals("")) {
            showDailyCredits();
            return;
        }

        // Both bounds parse as today's date plus the stored text, so dayBegin and dayEnd must read
        // like "08:00:00 AM": hours on a 12-hour clock, minutes, seconds and an AM/PM marker in
        // Locale.US.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.US);
        try {
            String dateStr = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + " ";
            Date t1 = sdf.parse(dateStr + SharedState.dayBegin);
            Date t2 = sdf.parse(dateStr + SharedState.dayEnd);

            System.out.println(t1);

            System.out.println(t2);
            Date now = new Date();
            // Both comparisons are strict, so the exact begin and end instants count as outside.
            // For example, begin "08:00:00 AM", end "06:00:00 PM" and a time of 12:30 PM fall
            // inside. Because both bounds share today's date, a begin later than the end leaves no
            // time inside.
            if (t1.before(now) && t2.after(now)) {
                showDailyCredits();
            } else {
                // Outside the window the pay button, its caption and the amount are hidden. A
                // fixed message, or SharedState.dayInvalid when set, takes their place.
                exitButton.setVisibility(View.INVISIBLE);
                amountLabel.setVisibility(View.INVISIBLE);
                actionTextLabel.setVisibility(View.INVISIBLE);
                if (SharedState.dayInvalid.equals("")) {
                    unitsLabel.setText("Outside of regular meter hours");
                } else {
                    unitsLabel.setText(SharedState.dayInvalid);
                }
            }
        } catch (ParseException e) {
            // A window that cannot be read takes no payment: the pay button and its caption hide.
            e.printStackTrace();
            exitButton.setVisibility(View.INVISIBLE);
            actionTextLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * value is fixed at 1, and the price and padding follow the same rule as the credits screen.
     * For example, creditFee 2 and creditRatio 0.75 give " (=$1.5", padded to " (=$1.50".
     */
    void showDailyCredits() {
        int value = 1;
        double price = Math.round((int) SharedState.creditFee * value * SharedState.creditRatio * 100) / 100.0;
        String priceText = " (=$" + price;
        int numChars = priceText.length();
        String subStr = priceText.substring(numChars - 2);
        // pad a single decimal digit to two places
        switch (subStr) {
            case ".0":
            case ".1":
            case ".2":
            case ".3":
            case ".4":
            case ".5":
            case ".6":
            case ".7":
            case ".8":
            case ".9":
                priceText = priceText + "0";
                break;
            default:
                break;
        }
        // The int cast applies to creditFee before the multiply, so a fee of 2.5 shows "2
        // Credits".
        String newLabel = value * (int)SharedState.creditFee + "";
        if (newLabel.equals("1")) {
            amountLabel.setText(newLabel + " Credit " + priceText + ")");
        } else {
            amountLabel.setText(newLabel + " Credits " + priceText + ")");
        }

        // Balance left after one step, truncated toward zero. It is negative when creditsBalance is
        // below creditFee.
        SharedState.creditsLeft = (int)(SharedState.creditsBalance - value * SharedState.creditFee);
        // Here the units label shows SharedState.dayValid instead of a time.
        unitsLabel.setText(SharedState.dayValid);
    }

    /**
     * Sets SharedState.tokenRequested before leaving. finish() removes this screen from the back
     * stack.
     */
    void openResetClearToken() {
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), ResetClearTokenVC.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable so it no longer fires, or holds this activity through
        // the handler queue, once the screen is gone.
        handler.removeCallbacks(resetTapRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The shared session, when present, disconnects before the scan screen opens. finish()
        // then drops this screen.
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_meter_daily_credits_vc);

        topImage = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        unitsLabel = (TextView) findViewById(R.id.lblUnits);
        amountLabel = (TextView) findViewById(R.id.lblAmount);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionTextLabel = (TextView) findViewById(R.id.lblActionText);
        balanceLabel = (TextView) findViewById(R.id.lblBalance);

        String themeStr = PrefsStore.getStringValue("5", getApplicationContext());
        // An unrecognised theme name matches no case and keeps index 2, the same result as empty
        // or "BLUE".
        int themeColor = 2;
        switch (themeStr) {
            case "":
            case "BLUE":
                themeColor = 2;
                break;
            case "AMBER":
                themeColor = 0;
                break;
            case "PURPLE":
                themeColor = 1;
                break;
            case "GREEN":
                themeColor = 3;
                break;
            case "RED":
                themeColor = 4;
                break;
        }

        // Blue values are assigned up front, so every resource variable holds a value even when
        // the index matches no case.
        String themeColorStr = "#03a9f4";
        int tokenResource = R.drawable.blue_token;
        int payButtonResource = R.drawable.pay_blue;

        switch (themeColor) {
            case 0:
                themeColorStr = "#ffc107";
                tokenResource = R.drawable.amber_token;
                payButtonResource = R.drawable.pay_amber;
                break;
            case 1:
                themeColorStr = "#673ab7";
                tokenResource = R.drawable.purple_token;
                payButtonResource = R.drawable.pay_purple;
                break;
            case 2:
                themeColorStr = "#03a9f4";
                tokenResource = R.drawable.blue_token;
                payButtonResource = R.drawable.pay_blue;
                break;
            case 3:
                themeColorStr = "#4caf50";
                tokenResource = R.drawable.green_token;
                payButtonResource = R.drawable.pay_green;
                break;
            case 4:
                themeColorStr = "#f44336";
                tokenResource = R.drawable.red_token;
                payButtonResource = R.drawable.pay_red;
                break;
        }

        topImage.setImageResource(tokenResource);
        numberLabel.setTextColor(Color.parseColor(themeColorStr));
        unitsLabel.setTextColor(Color.parseColor(themeColorStr));
        amountLabel.setTextColor(Color.parseColor(themeColorStr));
        exitButton.setBackgroundResource(payButtonResource);


        balanceLabel.setTextColor(Color.parseColor(themeColorStr));
        // The balance is shown truncated to a whole number.
        balanceLabel.setText("Credits in your account: " + (int)SharedState.creditsBalance);


        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount >= 6) {
                    openResetClearToken();
                }
            }
        });
        // The first reset runs after 100 ms, then every 3000 ms.
        handler.postDelayed(resetTapRunnable, 100);


        // An empty actionText falls back to the caption "PAY".
        if (SharedState.actionText.equals("")) {
            actionTextLabel.setText("PAY");
        } else {
            actionTextLabel.setText(SharedState.actionText);
        }





        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button first means a second tap before finish() takes effect does
                // not open BuyAndActivateVC twice.
                exitButton.setEnabled(false);
                // daily credits are always bought as a single unit
                SharedState.incrementsBought = "1";
                // Saves the label texts exactly as shown under keys "7" and "8". Inside the window
                // the units text is SharedState.dayValid.
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", unitsLabel.getText().toString(), getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });


        // Runs after the themed image was set, so a device icon from SharedState replaces it.
        // Clearing the background leaves only the bitmap.
        if (SharedState.deviceIcon != null) {
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }

        // Called last because it reads and hides exitButton, amountLabel and actionTextLabel and
        // fills unitsLabel, all of which must already be looked up from the layout.
        checkMeterHours();
    }



}
