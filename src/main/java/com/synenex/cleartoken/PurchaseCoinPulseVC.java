/*
 * Lets the user choose how many units to buy, from 1 to SharedState.maxIncrements, with a slider
 * and minus and plus buttons, and shows the running price of quantity times SharedState.fee.
 * onCreate themes the views from the color name stored under PrefsStore key "5", binds them,
 * preselects SharedState.sliderPosition and attaches the listeners. Every slider change, whether
 * dragged or made by the buttons through setProgress, goes through showAmount, which also records
 * the quantity in SharedState.incrementsBought. PAY copies the shown amount and units text into
 * PrefsStore keys "7" and "8" and opens BuyAndActivateVC, while back disconnects the client
 * session and returns to ScanForDevicesTVC.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class PurchaseCoinPulseVC extends Activity {

    /**
     * View references bound in onCreate; showAmount writes to amountLabel and unitsLabel, so it
     * must not run before they are bound.
     */
    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton minusButton;
    ImageButton plusButton;
    SeekBar slider;
    ImageButton exitButton;
    TextView actionLabel;


    /**
     * Price is the quantity times SharedState.fee. A single decimal digit is padded to two, so a
     * product of 1.5 shows as 1.50. The product is first rounded to cents.
     */
    void showAmount(int byAmount){

        // Rounding is applied to the product, not to the fee alone: quantity 3 at fee 0.5 gives
        // 150 cents, so 1.5. Dividing by 100.0 keeps a double, whose text can end in a single
        // decimal digit.
        String price = SharedState.currencySymbol + Math.round(byAmount * SharedState.fee * 100) / 100.0;
        // Only a one-digit fraction matches, so 2.0 becomes 2.00, while 0.75 already ends in two
        // digits and is left as is.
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
        // The chosen quantity is kept as text in SharedState.incrementsBought for the following screens.
        SharedState.incrementsBought = "" + byAmount;
        // unitsLabel is blanked on every call, so it is empty by the time PAY copies it into key
        // "8".
        unitsLabel.setText("");

    }

    @Override
    public void onBackPressed() {
        // Closes the device connection held in SharedState, if there is one, before leaving for
        // the scan list.
        if(SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
        Intent myIntent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(myIntent);
        // Passing 0, 0 turns off the transition animation; each screen change in this class does
        // the same.
        overridePendingTransition(0, 0);
        // finish removes this screen, so going back from the scan list does not return here.
        finish();
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_coin_pulse_vc);

        // The initialization callback is empty, and the ad request below is made at once without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        topImage = (ImageView)findViewById(R.id.imgTop);
        // The label shows the text saved under PrefsStore key "4".
        numberLabel = (TextView)findViewById(R.id.lblNumber);numberLabel.setText(PrefsStore.getStringValue("4",getApplicationContext()));

        unitsLabel = (TextView)findViewById(R.id.lblUnits);
        amountLabel = (TextView)findViewById(R.id.lblAmount);
        minusButton = (ImageButton)findViewById(R.id.btnMinus);
        plusButton = (ImageButton)findViewById(R.id.btnPlus);
        slider = (SeekBar)findViewById(R.id.slider);
        exitButton = (ImageButton)findViewById(R.id.btnExit);
        actionLabel = (TextView)findViewById(R.id.lblActionText);

        // Any value other than RED, GREEN, AMBER or PURPLE leaves the blue defaults below in
        // place.
        String color = PrefsStore.getStringValue("5",getApplicationContext());

        int tokenResource = R.drawable.blue_token;
        String rgb = "#03a9f4";
        int minusButtonResource = R.drawable.slider_minus_blue;
        int plusButtonResource = R.drawable.slider_plus_blue;
        int payButtonResource = R.drawable.pay_blue;

        switch (color){
            case "RED":
                tokenResource = R.drawable.red_token;
                rgb = "#f44336";
                minusButtonResource = R.drawable.slider_minus_red;
                plusButtonResource = R.drawable.slider_plus_red;
                payButtonResource = R.drawable.pay_red;
                break;
            case "GREEN":
                tokenResource = R.drawable.green_token;
                rgb = "#4caf50";
                minusButtonResource = R.drawable.slider_minus_green;
                plusButtonResource = R.drawable.slider_plus_green;
                payButtonResource = R.drawable.pay_green;
                break;
            case "AMBER":
                tokenResource = R.drawable.amber_token;
                rgb = "#ffc107";
                minusButtonResource = R.drawable.slider_minus_amber;
                plusButtonResource = R.drawable.slider_plus_amber;
                payButtonResource = R.drawable.pay_amber;
                break;
            case "PURPLE":
                tokenResource = R.drawable.purple_token;
                rgb = "#673ab7";
                minusButtonResource = R.drawable.slider_minus_purple;
                plusButtonResource = R.drawable.slider_plus_purple;
                payButtonResource = R.drawable.pay_purple;
                break;
        }
        topImage.setImageResource(tokenResource);
        numberLabel.setTextColor(Color.parseColor(rgb));
        unitsLabel.setTextColor(Color.parseColor(rgb));
        amountLabel.setTextColor(Color.parseColor(rgb));
        minusButton.setBackgroundResource(minusButtonResource);
        plusButton.setBackgroundResource(plusButtonResource);
        // SRC_IN keeps each drawable's shape but replaces its color with the theme color, for both
        // the track and the thumb.
        slider.getProgressDrawable().setColorFilter(Color.parseColor(rgb), PorterDuff.Mode.SRC_IN);
        slider.getThumb().setColorFilter(Color.parseColor(rgb), PorterDuff.Mode.SRC_IN);
        exitButton.setBackgroundResource(payButtonResource);

        // An empty SharedState.actionText falls back to the label PAY.
        if(SharedState.actionText.equals(""))actionLabel.setText("PAY");else actionLabel.setText(SharedState.actionText);

        // Progress 0..max maps to quantity 1..maxIncrements. For example, "10" gives max 9, so
        // quantities run 1 to 10. A non-numeric maxIncrements throws here.
        slider.setMax((int)Double.parseDouble(SharedState.maxIncrements) - 1);  // 1 is minimum quantity
        // The listener is not attached yet, so setProgress does not redraw the price. showAmount
        // must be called directly for the preselected sliderPosition quantity.
        if(SharedState.sliderPosition > 0){slider.setProgress((int)SharedState.sliderPosition -1 );showAmount((int)SharedState.sliderPosition);}else showAmount(1);


        // Attached only after the preselection, so from here on every progress change, from a drag
        // or from the minus and plus buttons, redraws the price.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showAmount(progress + 1); // we have a minimum of 1 item
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 0 is quantity 1, so minus stops there; setProgress fires the listener
                // above, which updates the price.
                if(slider.getProgress() > 0) slider.setProgress(slider.getProgress() - 1);
            }
        });

        // As with minus, the listener updates the price. The bound is parsed from
        // SharedState.maxIncrements again on each tap.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop at maxIncrements - 1, the slider maximum set above.
                if(slider.getProgress() < Double.parseDouble(SharedState.maxIncrements)-1)  slider.setProgress(slider.getProgress() + 1);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot start BuyAndActivateVC twice.
                exitButton.setEnabled(false);
                // Key "7" receives the full formatted label text, currency symbol and padded
                // decimals included.
                PrefsStore.putStringValue("7",amountLabel.getText().toString(),getApplicationContext()); // carry the amount through to the display
                // Because showAmount blanks unitsLabel, key "8" is written as an empty string on
                // this screen.
                PrefsStore.putStringValue("8",unitsLabel.getText().toString(),getApplicationContext());
                Intent myIntent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(myIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });


        // Runs after the theming switch, so a device icon overrides the colored token image, and
        // the view's background is removed.
        if( SharedState.deviceIcon != null){
            topImage.setBackground(null );
            topImage.setImageBitmap(SharedState.deviceIcon);
        }


    }


}
