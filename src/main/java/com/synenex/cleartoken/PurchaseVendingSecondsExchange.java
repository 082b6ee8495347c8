/*
 * Charges the vending fee wholly against the exchange balance at 0.25 per creditFee unit. onCreate
 * first compares that charge with the balance in preference "22". When the balance is too small it
 * opens NotEnoughExchange and returns before any view is bound. Otherwise it themes the views from
 * preference "5" and shows the amount, which updateAmountLabel also stores in preference "20". The
 * pay button writes preferences "7" and "8" and opens the screen ScreenRouter.resolveStartScreen
 * returns, while back disconnects any GATT session and returns to ScanForDevicesTVC.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Payment screen that charges creditFee entirely against the exchange balance in preference "22", at
 * 0.25 per unit.
 */
public class PurchaseVendingSecondsExchange extends Activity {

    ImageView imageTop;
    TextView numberLabel, amountLabel;
    ImageButton exitButton;
    TextView actionTextLabel, balanceLabel;
    int tapCount;
    Handler handler = new Handler();
    Runnable resetTapRunnable;
    private AdView mAdView;

    /**
     * Formats, shows and stores the charge, so amountLabel must be bound before it is called.
     */
    void updateAmountLabel() {
        // The cast truncates creditFee before the multiply: creditFee 10 gives "2.5", and 9 gives
        // "2.25".
        String amount = "" + (int)SharedState.creditFee * .25;
        // Pad a single decimal digit to two places
        int len = amount.length();
        // For example, "2.5" becomes "2.50", while "2.25" already ends in two digits and is left
        // alone.
        switch (amount.substring(len - 2)) {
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
                amount = amount + "0";
                break;
        }


        // The label carries SharedState.currencySymbol, but preference "20" gets only the bare
        // number.
        amountLabel.setText(SharedState.currencySymbol + amount);
        PrefsStore.putStringValue("20", amount, getApplicationContext());

    }


    @Override
    protected void onDestroy() {
        // Removes the self-rescheduling reset posted in onCreate.
        handler.removeCallbacks(resetTapRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();

        }
        Intent i = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_vending_seconds_exchange_vc);


        // This check uses creditFee without truncation. For a fractional creditFee it can differ from
        // the amount shown by updateAmountLabel.
        double exchangeAmount = SharedState.creditFee * .25;
        // Only a charge strictly above the parsed balance is refused. For example, creditFee 10
        // needs 2.50, so a balance of 2.50 goes on and 2.49 does not.
        if(exchangeAmount > ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()))) {
            Intent intent = new Intent(getApplicationContext(), NotEnoughExchange.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            // Returning here skips ad loading and view setup, because this activity is already
            // finishing.
            return;
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        imageTop = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));

        amountLabel = (TextView) findViewById(R.id.lblAmount);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionTextLabel = (TextView) findViewById(R.id.lblActionText);
        balanceLabel = (TextView) findViewById(R.id.lblBalance);

        int bulb = 0;
        int button = 0;
        // Starts as the blue value so the default branch, which sets no colour string, falls back
        // to blue.
        String colourString = "#03a9f4";
        String colour = PrefsStore.getStringValue("5", getApplicationContext());
        switch (colour) {
            case "RED":
                bulb = R.drawable.red_token;
                button = R.drawable.pay_red;
                colourString = "#f44336";
                break;
            case "AMBER":
                bulb = R.drawable.amber_token;
                button = R.drawable.pay_amber;
                colourString = "#ffc107";
                break;
            case "GREEN":
                bulb = R.drawable.green_token;
                button = R.drawable.pay_green;
                colourString = "#4caf50";
                break;
            case "PURPLE":
                bulb = R.drawable.purple_token;
                button = R.drawable.pay_purple;
                colourString = "#673ab7";
                break;
            case "BLUE":
                bulb = R.drawable.blue_token;
                button = R.drawable.pay_blue;
                colourString = "#03a9f4";
                break;
            default:
                bulb = R.drawable.blue_token;
                button = R.drawable.pay_blue;
        }
        imageTop.setImageResource(bulb);
        numberLabel.setTextColor(Color.parseColor(colourString));
        amountLabel.setTextColor(Color.parseColor(colourString));
        exitButton.setBackgroundResource(button);
        balanceLabel.setTextColor(Color.parseColor(colourString));
        // Shows the raw preference string, not the parsed number used in the check at the top of
        // onCreate.
        balanceLabel.setText("Available Balance: $" + PrefsStore.getStringValue("22", getApplication()));



        resetTapRunnable = new Runnable() {
            @Override
            public void run() {
                tapCount = 0;
                handler.postDelayed(this, 3000);
            }
        };
        // The first reset runs after 100 ms, and each run then reschedules itself for 3000 ms
        // later.
        handler.postDelayed(resetTapRunnable, 100);


        // An empty SharedState.actionText falls back to "PAY".
        if (SharedState.actionText.equals("")) {
            actionTextLabel.setText("PAY");
        } else {
            actionTextLabel.setText(SharedState.actionText);
        }


        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once so a second tap cannot save the values or start the next screen
                // again.
                exitButton.setEnabled(false);

                SharedState.incrementsBought = "1";
                // Preference "7" gets the label text with its currency symbol, and "8" gets the
                // fixed string "EXCHANGE".
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", "EXCHANGE", getApplicationContext());

                // The next screen is chosen at run time by ScreenRouter, not fixed in this class.
                Intent intent = new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext()));
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Runs after the colour switch, so a device icon replaces the coloured bulb image and
        // clears its background.
        if (SharedState.deviceIcon != null) {
            imageTop.setBackground(null);
            imageTop.setImageBitmap(SharedState.deviceIcon);
        }

        // Called last because it writes to amountLabel, which is bound above.
        updateAmountLabel();
    }
}
