/*
 * Shows a payment that spends credits first and covers any shortfall from the exchange balance,
 * then passes a receipt to the next screen. onCreate themes the views from preference "5" and
 * fills the balance label from SharedState.creditsBalance and preference "22". It ends with
 * updateAmountLabel, which needs the labels already bound. The pay button builds
 * SharedState.receiptText, writes preferences "7" and "8" and opens BuyAndActivateVC, while back
 * disconnects any GATT session and returns to ScanForDevicesTVC. Six taps on the top image between
 * two three-second resets open ResetClearTokenVC.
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
 * Payment screen that spends credits (creditsBalance) first and charges any shortfall against the
 * exchange balance in preference "22". It takes its figures from SharedState and passes the
 * receipt on through SharedState.receiptText.
 */
public class PurchaseVendingSecondsCreditsVC extends Activity {

    ImageView imageTop;
    TextView numberLabel, unitsLabel,amountLabel ;
    ImageButton exitButton;
    TextView actionTextLabel, balanceLabel;
    /**
     * Counts taps on the top image, and resetTapRunnable sets it back to zero every 3000 ms, so
     * the six taps needed must fall between two resets.
     */
    int tapCount = 0;
    Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can remove the same self-rescheduling instance from handler.
     */
    Runnable resetTapRunnable;
    private AdView mAdView;

    /**
     * Writes the units and amount labels and stores the credit shortfall in
     * SharedState.creditsLeft, so unitsLabel and amountLabel must be bound before it runs.
     */
    void updateAmountLabel() {
        String amount = "" + (int) SharedState.creditFee;
        // With a zero or negative credits balance the units label reads "Charge" and the amount
        // label below drops its " = $" prefix.
        if (SharedState.creditsBalance > 0) {
            unitsLabel.setText(amount + " Credits");
        } else {
            unitsLabel.setText("Charge");
        }
        // This is negative when credits fall short of creditFee. For example, 4 credits against 10
        // gives -6.
        int creditsLeft = (int) (SharedState.creditsBalance - SharedState.creditFee);
        SharedState.creditsLeft = creditsLeft;

        // The cast truncates only creditFee, and the product keeps creditRatio's type. With creditFee 10
        // and a double creditRatio of 0.25 this gives "2.5".
        amount = "" + Math.round((int) SharedState.creditFee * SharedState.creditRatio * 100) / 100.0;

        // Pad a single decimal digit to two places
        int len = amount.length();
        // Only the last two characters are tested, so "2.5" becomes "2.50" and "3.0" becomes
        // "3.00", while "2.25" already ends in two digits and is left alone.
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
        if (SharedState.creditsBalance > 0) {
            amountLabel.setText(" = $" + amount);
        } else {
            amountLabel.setText(amount);
        }


    }


    /**
     * Sets SharedState.tokenRequested before opening ResetClearTokenVC, then finishes so this
     * screen is not left on the back stack.
     */
    void launchResetClearToken() {
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), ResetClearTokenVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }


    @Override
    protected void onDestroy() {
        // Stops the repeating reset, which would otherwise keep posting itself every 3000 ms.
        handler.removeCallbacks(resetTapRunnable);
        super.onDestroy();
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
        setContentView(R.layout.activity_purchase__vending_seconds_credits_vc);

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
        balanceLabel = (TextView) findViewById(R.id.lblBalance);

        int bulb = 0;
        int button = 0;
        // Starts as the blue value so the default branch, which sets no colour string, falls back
        // to the same colour as "BLUE".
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
        // One colour string tints every label, and the button drawable is picked from the same
        // colour choice.
        imageTop.setImageResource(bulb);
        numberLabel.setTextColor(Color.parseColor(colourString));
        unitsLabel.setTextColor(Color.parseColor(colourString));
        amountLabel.setTextColor(Color.parseColor(colourString));
        exitButton.setBackgroundResource(button);
        balanceLabel.setTextColor(Color.parseColor(colourString));
        balanceLabel.setText("Credits in your account: " + (int)SharedState.creditsBalance);
        // Parsed here only for the threshold test below, while the label shows the raw preference
        // string.
        double exchangeAmount = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
        if(SharedState.creditsBalance > 0) {
            balanceLabel.setText("Credits available: " + (int) SharedState.creditsBalance);
            // The exchange balance is added only when credits cannot cover creditFee and the
            // exchange balance is more than 0.25.
            if(SharedState.creditsBalance < SharedState.creditFee) {
                if (exchangeAmount > .25) {
                    balanceLabel.setText(balanceLabel.getText().toString() + "\nExchange balance: $" + PrefsStore.getStringValue("22", getApplicationContext()));
                }
            }
        }else {
            // With no credits the exchange balance is shown on its own, with no threshold test.
            balanceLabel.setText("Exchange balance: $" + PrefsStore.getStringValue("22", getApplicationContext()));
        }


        imageTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount += 1;
                if (tapCount >= 6) {
                    launchResetClearToken();
                }
            }
        });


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
                // Disabled at once so a second tap cannot build another receipt or start the next
                // screen again.
                exitButton.setEnabled(false);
                String receiptText = "";
                // Every path through this handler records one increment bought.
                SharedState.incrementsBought = "1";
                if (SharedState.creditsBalance > 0) {

                    // Credits alone cover the charge. The receipt shows creditFee credits spent and
                    // the credits left over.
                    if(SharedState.creditsBalance >= SharedState.creditFee){
                        receiptText = "Transaction complete \r\n" + (int)SharedState.creditFee + " Credits\r\n";
                        // For example, 15 credits against creditFee 10 shows "Credits balance: 5".
                        receiptText += "Credits balance: " + (int) (SharedState.creditsBalance - SharedState.creditFee);
                    }else {
                        // Each unit not covered by credits costs 0.25 in exchange. For example,
                        // creditFee 10 with 4 credits gives 6 × 0.25 = $1.50.
                        double amount =  SharedState.creditFee -  SharedState.creditsBalance;
                        amount = amount * .25;
                        receiptText = "Transaction complete \r\n" + (int)SharedState.creditsBalance + " Credits and $" + String.format("%.2f", amount);
                        receiptText += "\r\nCredits balance: 0\r\n";
                        // The reduced exchange balance appears only in the receipt text, and
                        // preference "22" is not written here.
                        double exchangeBalance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
                        exchangeBalance = exchangeBalance - amount;
                        receiptText += "Exchange balance: $" + String.format("%.2f", exchangeBalance);
                    }

                } else {
                    double exchangeBalance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
                    // With no credits the whole creditFee is charged at 0.25 each. For example,
                    // creditFee 8 gives 8 × 0.25 = $2.00.
                    double amount =  SharedState.creditFee -  SharedState.creditsBalance;
                    amount = amount * .25;
                    exchangeBalance = exchangeBalance - amount;
                    // Lines are joined with \r\n, and "%.2f" prints the charge to two decimals, so
                    // 2.0 shows as "2.00".
                    receiptText = "Transaction complete \r\n" + SharedState.currencySymbol + String.format("%.2f", amount) + "\r\n";
                    receiptText += "Exchange balance: $" + String.format("%.2f", exchangeBalance);
                }


                // Kept in SharedState so the receipt outlives this activity, which finishes below.
                SharedState.receiptText = receiptText;

                PrefsStore.putStringValue("7", "Charge", getApplicationContext());
                // Saves the text updateAmountLabel put in the units label, such as "10 Credits" or
                // "Charge".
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

        // Called last because it writes to unitsLabel and amountLabel, which are bound above.
        updateAmountLabel();
    }
}
