/*
 * Shows a single item at the fixed price SharedState.fee and lets the user pay for it. onCreate
 * themes the views from the color name under PrefsStore key "5", binds them, wires PAY, applies
 * any device icon and finally calls refreshAmount to fill the price labels. PAY records a quantity
 * of one, copies the amount and units labels into PrefsStore keys "7" and "8", and opens
 * BuyAndActivateVC; back disconnects the client session and returns to ScanForDevicesTVC.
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
 * Fixed-price screen for a single item. It shows SharedState.fee as the charge and passes it on
 * when PAY is tapped.
 */
public class PurchaseCoinPulseVendingVC extends Activity {

    /**
     * Views bound in onCreate; refreshAmount writes to amountLabel and unitsLabel, so it must run
     * after they are bound.
     */
    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton exitButton;
    TextView actionLabel;


    void refreshAmount(){

        // The fee is not rounded here; its text follows the currency symbol as it is.
        String price = SharedState.currencySymbol + SharedState.fee;
        // A one-digit fraction gets a trailing zero: a fee of 2.5 shows as 2.50 and 3.0 as 3.00,
        // while 1.25 is left alone.
        if(price.substring(price.length()-2).equals(".0") ||
                price.substring(price.length()-2).equals(".1") ||
                price.substring(price.length()-2).equals(".2") ||
                price.substring(price.length()-2).equals(".3") ||
                price.substring(price.length()-2).equals(".4") ||
                price.substring(price.length()-2).equals(".5") ||
                price.substring(price.length()-2).equals(".6") ||
                price.substring(price.length()-2).equals(".7") ||
                price.substring(price.length()-2).equals(".8") ||
                price.substring(price.length()-2).equals(".9")) price+="0";
        amountLabel.setText(price);
        // The unit label always reads Charge, and PAY copies that into key "8".
        unitsLabel.setText("Charge");
    }

    @Override
    public void onBackPressed() {
        // Drops the device connection, if one is held, before returning to the scan list.
        if(SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
        Intent myIntent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_coin_pulse_vending_vc);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        topImage = (ImageView)findViewById(R.id.imgTop);
        numberLabel = (TextView)findViewById(R.id.lblNumber);numberLabel.setText(PrefsStore.getStringValue("4",getApplicationContext()));

        unitsLabel = (TextView)findViewById(R.id.lblUnits);
        amountLabel = (TextView)findViewById(R.id.lblAmount);
        exitButton = (ImageButton)findViewById(R.id.btnExit);
        actionLabel = (TextView)findViewById(R.id.lblActionText);

        String color = PrefsStore.getStringValue("5",getApplicationContext());

        int tokenResource = R.drawable.blue_token;
        String rgb = "#03a9f4";
        int payButtonResource = R.drawable.pay_blue;

        // Color names other than the four listed keep the blue defaults set just above.
        switch (color){
            case "RED":
                tokenResource = R.drawable.red_token;
                rgb = "#f44336";
                payButtonResource = R.drawable.pay_red;
                break;
            case "GREEN":
                tokenResource = R.drawable.green_token;
                rgb = "#4caf50";
                payButtonResource = R.drawable.pay_green;
                break;
            case "AMBER":
                tokenResource = R.drawable.amber_token;
                rgb = "#ffc107";
                payButtonResource = R.drawable.pay_amber;
                break;
            case "PURPLE":
                tokenResource = R.drawable.purple_token;
                rgb = "#673ab7";
                payButtonResource = R.drawable.pay_purple;
                break;
        }
        topImage.setImageResource(tokenResource);
        numberLabel.setTextColor(Color.parseColor(rgb));
        unitsLabel.setTextColor(Color.parseColor(rgb));
        amountLabel.setTextColor(Color.parseColor(rgb));
        exitButton.setBackgroundResource(payButtonResource);

        // An empty SharedState.actionText falls back to PAY.
        if(SharedState.actionText.equals(""))actionLabel.setText("PAY");else actionLabel.setText(SharedState.actionText);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a double tap cannot open BuyAndActivateVC twice.
                exitButton.setEnabled(false);
                // This screen always sells exactly one item.
                SharedState.incrementsBought = "1";

                // The stored amount is the formatted label text, currency symbol and padded
                // decimals included.
                PrefsStore.putStringValue("7",amountLabel.getText().toString(),getApplicationContext());
                PrefsStore.putStringValue("8",unitsLabel.getText().toString(),getApplicationContext());
                Intent myIntent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(myIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });


        // Replaces the colored token image with the device icon when one is set.
        if( SharedState.deviceIcon != null){
            topImage.setBackground(null );
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
        // Called after binding and theming so the labels exist and are colored before the price
        // text is set, and before any PAY tap can read them.
        refreshAmount();
    }


}
