/*
 * Shows a credit-priced purchase: the fee in credits, its cash value, and either the credit
 * balance or the exchange balance stored under PrefsStore key "22". onCreate themes and binds the
 * views, fills the balance label, wires a hidden six-tap gesture on the top image and the PAY
 * button, then ends with refreshCredits, which fills the units and amount labels and sets
 * SharedState.creditsLeft. The tap gesture shares tapCount with a Handler task that zeroes it
 * every three seconds until onDestroy removes it. PAY writes a receipt into
 * SharedState.receiptText, stores labels under keys "7" and "8", and opens BuyAndActivateVC.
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
 * Credit payment screen. SharedState.creditFee is the price in credits and SharedState.creditsBalance the
 * credits held. Any shortfall is charged to the exchange balance at 0.25 per credit.
 */
public class PurchaseCoinPulseVendingCreditsVC extends Activity {

    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton exitButton;
    TextView actionLabel;
    TextView balanceLabel;


    void refreshCredits(){


        // The fee is cut to whole credits for display, so a fee of 2.7 shows as 2.
        String credits = "" + (int)SharedState.creditFee;

        if(SharedState.creditsBalance >0){
            // Singular only for exactly one credit; 0 or 5 read as Credits.
            if(credits.equals("1")) unitsLabel.setText(credits + " Credit"); else unitsLabel.setText(credits + " Credits");
        }else{
            // With no credit balance the purchase is a cash charge, so the unit label reads Charge
            // instead of a credit count.
            unitsLabel.setText("Charge");
        }

        // Negative when the balance falls short: balance 3 and fee 5 give -2. The whole difference
        // is truncated, so 3.5 minus 2 gives 1.
        SharedState.creditsLeft =(int) (SharedState.creditsBalance - SharedState.creditFee);

        // The truncated fee times SharedState.creditRatio, rounded to cents: a fee of 4 at a ratio
        // of 0.25 gives 100 cents, so 1.0, which the padding below turns into 1.00.
        String price = Math.round((int)SharedState.creditFee * SharedState.creditRatio * 100) / 100.0 + "";

        // Same one-digit padding as the other screens: 1.0 becomes 1.00, while 1.25 stays.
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

        // With credits, the amount reads as an equivalence after the credit count; without, the
        // bare price sits under the Charge label.
        if(SharedState.creditsBalance >0){
            amountLabel.setText(" = $" + price); // Dollars
        }else{
            amountLabel.setText(price); // Charge
        }



    }

    /**
     * Taps on the top image since the last reset; the six-tap check reads it and tapResetTask
     * zeroes it.
     */
    int tapCount = 0;
    /**
     * Created with the activity, so its tasks run on the UI thread, the same thread as the tap
     * listener that changes tapCount.
     */
    Handler handler = new Handler();
    /**
     * Reposts itself after every run, so once started it zeroes tapCount every 3000 ms until
     * onDestroy removes it. The windows are fixed, not rolling: six taps split across a reset do
     * not add up.
     */
    Runnable tapResetTask = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            handler.postDelayed(tapResetTask, 3000);
        }
    };
    /**
     * tokenRequested is set before TransmitPowerVC starts. This screen is finished so back does not
     * return to it.
     */
    void openTransmitPower(){
        SharedState.tokenRequested = true;
        Intent myIntent = new Intent(getApplicationContext(), TransmitPowerVC.class);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Without this the self-reposting task would keep running, and keep a reference to this
        // activity, after it is destroyed.
        handler.removeCallbacks(tapResetTask);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Drops the device connection, if one is held, before returning to the scan list; finish
        // keeps this screen off the back stack.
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
        setContentView(R.layout.activity_purchase_coin_pulse_vending_credits_vc);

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
        balanceLabel = (TextView)findViewById(R.id.lblBalance);

        String color = PrefsStore.getStringValue("5",getApplicationContext());

        int tokenResource = R.drawable.blue_token;
        String rgb = "#03a9f4";
        int payButtonResource = R.drawable.pay_blue;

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

        balanceLabel.setTextColor(Color.parseColor(rgb));

        balanceLabel.setText("Credits in your account: " + (int)SharedState.creditsBalance);

        // Key "22" holds the exchange balance as text; it is parsed to a number for the check
        // below, while the labels show the stored text unchanged.
        double localCurrencyAmount = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",getApplicationContext()));

        // A positive credit balance shows credits first; zero or below shows only the exchange
        // balance.
        if(SharedState.creditsBalance >0 ) {

            balanceLabel.setText("Credits available: " + (int)SharedState.creditsBalance);

            if(SharedState.creditsBalance < SharedState.creditFee ){
                // The exchange balance is added as a second line only when the credits do not
                // cover the fee and it exceeds 0.25, one credit's worth at the shortfall rate.
                if(localCurrencyAmount >0.25) balanceLabel.setText(balanceLabel.getText().toString()+"\nExchange balance: $" + PrefsStore.getStringValue("22",getApplicationContext() ));
            }
        }else balanceLabel.setText( "Exchange balance: $" + PrefsStore.getStringValue("22",getApplicationContext() ));


        // six taps on the top image within the reset interval open the transmit power screen
        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                // Reaching six opens TransmitPowerVC, which also finishes this screen.
                if(tapCount >= 6){ openTransmitPower(); }
            }
        });
        // First reset after 100 ms; tapResetTask then repeats every 3000 ms.
        handler.postDelayed(tapResetTask, 100);


        if(SharedState.actionText.equals(""))actionLabel.setText("PAY");else actionLabel.setText(SharedState.actionText);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a double tap cannot open the next screen twice.
                exitButton.setEnabled(false);
                SharedState.incrementsBought = "1";

                String receiptText;
                if(SharedState.creditsBalance > 0){
                    // Credits cover the fee, so only credits are spent: balance 10 and fee 4 give
                    // a credits balance of 6.
                    if(SharedState.creditsBalance >= SharedState.creditFee){
                        receiptText = "Transaction complete \r\n" + (int)SharedState.creditFee+" Credits\r\n";
                        receiptText = receiptText + "Credits balance: " + (int)(SharedState.creditsBalance - SharedState.creditFee);
                    }else{
                        // Credits fall short, so all of them are used and the rest is priced at
                        // 0.25 each: balance 3 and fee 5 show 3 Credits and $0.50, with the
                        // exchange balance shown as the parsed key "22" value minus 0.50.
                        receiptText = "Transaction complete \r\n" + (int)SharedState.creditsBalance+" Credits";
                        receiptText += " and $" + String.format("%.2f", 0.25 * (SharedState.creditFee - SharedState.creditsBalance));
                        receiptText += "\r\nCredits balance: 0\r\n";
                        receiptText += "Exchange balance: $" + String.format("%.2f", ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",getApplicationContext())) - ( 0.25 * (SharedState.creditFee - SharedState.creditsBalance)));
                    }
                }else{
                    // No credits, so the whole fee is charged at 0.25 per credit: a fee of 8 with
                    // balance 0 shows the currency symbol and 2.00.
                    receiptText = "Transaction complete \r\n" + SharedState.currencySymbol + String.format("%.2f",(0.25 * (SharedState.creditFee - SharedState.creditsBalance))) + "\r\n";
                    receiptText += "Exchange balance: $"+ String.format("%.2f",ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22",getApplicationContext())) - ( 0.25 * (SharedState.creditFee - SharedState.creditsBalance)));
                }

                // The receipt text is left in SharedState.receiptText for the next screen.
                SharedState.receiptText = receiptText;

                // Key "7" gets the word Charge here rather than the amount label text.
                PrefsStore.putStringValue("7","Charge",getApplicationContext());
                // Key "8" gets the units label: the credit count, or Charge when there are no
                // credits.
                PrefsStore.putStringValue("8",unitsLabel.getText().toString(),getApplicationContext());
                Intent myIntent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(myIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // A device icon replaces the colored token image set above, with the view background
        // removed.
        if( SharedState.deviceIcon != null){
            topImage.setBackground(null );
            topImage.setImageBitmap(SharedState.deviceIcon);
        }

        // Runs last, once every label is bound, and sets creditsLeft before PAY can be tapped.
        refreshCredits();
    }


}
