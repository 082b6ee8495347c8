/*
 * onCreate binds the views, themes them from preference "5", sets the action text and device icon,
 * and ends by calling updateAmountLabel. The pay button saves the two label texts in preferences
 * "7" and "8" and opens BuyAndActivateVC. Back disconnects any GATT session and returns to
 * ScanForDevicesTVC.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
 * Payment screen for a plain money charge of SharedState.fee, with no credits or exchange
 * balance involved.
 */
public class PurchaseVendingSecondsVC extends Activity {

    ImageView imageTop;
    TextView numberLabel, unitsLabel, amountLabel;
    ImageButton exitButton;
    TextView actionTextLabel;

    private AdView mAdView;

    /**
     * Joins currencySymbol to the string form of fee. Padding then looks only at the last two
     * characters, so the symbol prefix does not affect it. For example, "$2.5" becomes "$2.50" and
     * "$2.25" is unchanged.
     */
    void updateAmountLabel() {
        String amount = SharedState.currencySymbol + SharedState.fee;
        // Pad a single decimal digit to two places
        int len = amount.length();
        switch (amount.substring(len - 2)){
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


        amountLabel.setText(amount);
        // On this screen the units label always reads "Charge", and the pay button later saves
        // that text to preference "8".
        unitsLabel.setText("Charge");
    }


    @Override
    public void onBackPressed() {
        // The session is disconnected only when one exists, and in either case the scan screen
        // opens and this one finishes without a transition animation.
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
        setContentView(R.layout.activity_vending_seconds_vc);

        // Ads are initialized with an empty completion listener, and loadAd below is called
        // straight away without waiting for it.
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
        unitsLabel = (TextView) findViewById(R.id.lblUnits);
        amountLabel = (TextView) findViewById(R.id.lblAmount);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionTextLabel = (TextView) findViewById(R.id.lblActionText);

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
        unitsLabel.setTextColor(Color.parseColor(colourString));
        amountLabel.setTextColor(Color.parseColor(colourString));
        exitButton.setBackgroundResource(button);


        // An empty SharedState.actionText falls back to "PAY".
        if (SharedState.actionText.equals("")) {
            actionTextLabel.setText("PAY");
        } else {
            actionTextLabel.setText(SharedState.actionText);
        }


        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start the next screen again.
                exitButton.setEnabled(false);

                SharedState.incrementsBought = "1";
                // Saves the labels as shown, so preference "7" holds the padded amount with its
                // currency symbol.
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", unitsLabel.getText().toString(), getApplicationContext());

                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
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

        // Called last because it writes to amountLabel and unitsLabel, which are bound above.
        updateAmountLabel();
    }
}
