/*
 * Shows the price for one channel, with the shared location as its units, and hands off to the
 * multi-channel buy-and-activate screen. onCreate binds the views, themes them from PrefsStore key
 * "5" and sets the caption and pay handler. It then calls refreshDisplay last to fill the labels
 * from SharedState. Unlike the meter screens, there is no time window, quantity control or tap
 * gesture, and back leads to the channel list.
 */
package com.synenex.cleartoken;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Purchase screen for a chosen channel. It shows location as the units and fee as the
 * price, with no quantity control.
 */
public class PurchaseMultiChannelVC extends AppCompatActivity {

    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton exitButton;
    TextView actionLabel;

    void refreshDisplay() {
        unitsLabel.setText(SharedState.location);
        // A fee of 0 leaves the amount blank rather than showing a zero price.
        if (SharedState.fee == 0) {
            amountLabel.setText("");
        }
        else {
            // Same padding rule as the meter screens: a value printing as 1.5 becomes "$1.50",
            // while 1.25 stays "$1.25".
            String amountStr = SharedState.currencySymbol + SharedState.fee;
            String twoCharStr = amountStr.substring(amountStr.length() - 2);
            switch (twoCharStr) {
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
                    amountStr += "0";
                    break;
                default:
            }
            amountLabel.setText(amountStr);
        }
    }

    @Override
    public void onBackPressed() {
        // Disconnects the shared session, if any, then returns to the channel list rather than the
        // previous screen.
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        Intent intent = new Intent(getApplicationContext(), ChannelTVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_multi_channel);
        topImage = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        // Key "4" gives the number shown at the top.
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        unitsLabel = (TextView) findViewById(R.id.lblUnits);
        amountLabel = (TextView) findViewById(R.id.lblAmount);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionLabel = (TextView) findViewById(R.id.lblActionText);
        // Any theme name other than the five cases keeps the blue defaults.
        String bgColor = PrefsStore.getStringValue("5", getApplicationContext());
        String themeColor = "#03a9f4";
        int topImageResource = R.drawable.blue_token;
        int buttonImageResource = R.drawable.pay_blue;
        switch (bgColor) {
            case "AMBER":
                themeColor = "#ffc107";
                topImageResource = R.drawable.amber_token;
                buttonImageResource = R.drawable.pay_amber;
                break;
            case "BLUE":
                themeColor = "#03a9f4";
                topImageResource = R.drawable.blue_token;
                buttonImageResource = R.drawable.pay_blue;
                break;
            case "PURPLE":
                themeColor = "#673ab7";
                topImageResource = R.drawable.purple_token;
                buttonImageResource = R.drawable.pay_purple;
                break;
            case "RED":
                themeColor = "#f44336";
                topImageResource = R.drawable.red_token;
                buttonImageResource = R.drawable.pay_red;
                break;
            case "GREEN":
                themeColor = "#4caf50";
                topImageResource = R.drawable.green_token;
                buttonImageResource = R.drawable.pay_green;
                break;
        }
        topImage.setImageResource(topImageResource);
        numberLabel.setTextColor(Color.parseColor(themeColor));
        unitsLabel.setTextColor(Color.parseColor(themeColor));
        amountLabel.setTextColor(Color.parseColor(themeColor));
        exitButton.setBackgroundResource(buttonImageResource);
        // An empty actionText falls back to the caption PAY.
        if (SharedState.actionText.equals("") == true) {
            actionLabel.setText("PAY");
        }
        else {
            actionLabel.setText(SharedState.actionText);
        }
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot start the next screen twice.
                exitButton.setEnabled(false);
                // A channel purchase is always a single increment.
                SharedState.incrementsBought = "1";
                // Saves the shown amount and location text under keys "7" and "8"; with a zero fee
                // the saved amount is the empty string.
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", unitsLabel.getText().toString(), getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), MultiChannelBuyAndActivateVC.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // A device icon, when present, replaces the themed token image and clears the background.
        if (SharedState.deviceIcon != null) {
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
        // Run last, once every label it writes has been bound.
        refreshDisplay();
    }
}
