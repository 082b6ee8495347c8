/*
 * Lets the user add a tip of 0 to 25 percent, in 5 percent steps, to a price saved by the previous
 * screen, and checks that price plus tip stays within the saved balance. onCreate themes the
 * views, reads the price from key "20" and the balance from key "22", and gives the slider six
 * positions. The slider, the minus button and the plus button all end in updateTip, which keeps
 * tipText, tipAmount and the labels in step. The pay button then stores the price and the
 * formatted tip and hands off to the screen ScreenRouter resolves.
 */
package com.synenex.cleartoken;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ExchangeTipVC extends AppCompatActivity {
    ImageView topImage;
    ImageButton minusButton, plusButton, exitButton;
    SeekBar tipSlider;
    TextView actionLabel, tipLabel, balanceLabel, priceLabel, totalLabel, tipSliderLabel;
    /**
     * price and balance are parsed from stored strings in onCreate. tipAmount is the unrounded
     * tip, used only for the balance check.
     */
    Double price = 0.0, balance = 0.0, tipAmount = 0.0;
    /**
     * Display form of the tip, including SharedState.currencySymbol; the pay button stores it
     * under key "21".
     */
    String tipText = "0.00";

    /**
     * The tip is price × progress × 0.05, so each slider step adds 5 percent. The "###.##" pattern
     * rounds the tip text to at most two decimals, and the Double round-trip gives whole values a
     * ".0", so the switch pads any single decimal digit to two. For price 10.00 at progress 3, the
     * raw 1.5000000000000002 formats as "1.5" and becomes symbol plus "1.50". The total label then
     * shows "Total: $11.50" and the slider label "15% Tip". At progress 0 the tip text is symbol
     * plus "0.00".
     */
    void updateTip(int progress) {
        String pattern = "###.##";
        DecimalFormat decimalFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
        this.tipText = SharedState.currencySymbol + Double.valueOf(decimalFormat.format(this.price * progress * 0.05));
        // Kept unrounded, so the price + tipAmount check on pay can differ from the displayed tip
        // by a fraction of a cent.
        this.tipAmount = this.price * progress * 0.05;
        // Pad a single decimal digit to two
        switch (this.tipText.substring(this.tipText.length() - 2)) {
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
                this.tipText += "0";
                break;
        }
        tipLabel.setText("Tip: " + tipText);
        // The total adds the rounded tip rather than tipAmount, so it agrees with the tip label.
        totalLabel.setText("Total: $" + String.format("%.2f", price + Double.valueOf(decimalFormat.format(price * progress * 0.05))));
        tipSliderLabel.setText(5 * progress + "% Tip");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_tip_vc);
        topImage = (ImageView) findViewById(R.id.imgTop);
        minusButton = (ImageButton) findViewById(R.id.btnMinus);
        plusButton = (ImageButton) findViewById(R.id.btnPlus);
        tipSlider = (SeekBar) findViewById(R.id.slider);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionLabel = (TextView) findViewById(R.id.lblActionText);
        tipLabel = (TextView) findViewById(R.id.lblTip);
        balanceLabel = (TextView) findViewById(R.id.lblBalance);
        priceLabel = (TextView) findViewById(R.id.lblPrice);
        totalLabel = (TextView) findViewById(R.id.lblTotal);
        tipSliderLabel = (TextView) findViewById(R.id.lblTipSlider);

        // The blue resources are the default for any stored colour name the switch does not list.
        String color = "#03a9f4";
        int topImageId = R.drawable.blue_token, minusButtonId = R.drawable.slider_minus_blue, plusButtonId = R.drawable.slider_plus_blue, exitButtonId = R.drawable.pay_blue;
        switch (PrefsStore.getStringValue("5", getApplicationContext())) {
            case "AMBER":
                topImageId = R.drawable.amber_token;
                minusButtonId = R.drawable.slider_minus_amber;
                plusButtonId = R.drawable.slider_plus_amber;
                exitButtonId = R.drawable.pay_amber;
                color = "#ffc107";
                break;
            case "PURPLE":
                topImageId = R.drawable.purple_token;
                minusButtonId = R.drawable.slider_minus_purple;
                plusButtonId = R.drawable.slider_plus_purple;
                exitButtonId = R.drawable.pay_purple;
                color = "#673ab7";
                break;
            case "BLUE":
                topImageId = R.drawable.blue_token;
                minusButtonId = R.drawable.slider_minus_blue;
                plusButtonId = R.drawable.slider_plus_blue;
                exitButtonId = R.drawable.pay_blue;
                color = "#03a9f4";
                break;
            case "GREEN":
                topImageId = R.drawable.green_token;
                minusButtonId = R.drawable.slider_minus_green;
                plusButtonId = R.drawable.slider_plus_green;
                exitButtonId = R.drawable.pay_green;
                color = "#4caf50";
                break;
            case "RED":
                topImageId = R.drawable.red_token;
                minusButtonId = R.drawable.slider_minus_red;
                plusButtonId = R.drawable.slider_plus_red;
                exitButtonId = R.drawable.pay_red;
                color = "#f44336";
                break;
        }
        topImage.setImageResource(topImageId);
        minusButton.setBackgroundResource(minusButtonId);
        plusButton.setBackgroundResource(plusButtonId);
        // SRC_IN tints the slider track and thumb in the theme colour while keeping their shapes.
        tipSlider.getProgressDrawable().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        tipSlider.getThumb().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        exitButton.setBackgroundResource(exitButtonId);
        tipLabel.setTextColor(Color.parseColor(color));
        tipSliderLabel.setTextColor(Color.parseColor(color));
        balanceLabel.setTextColor(Color.parseColor(color));
        balanceLabel.setText("Available balance: $" + PrefsStore.getStringValue("22", getApplicationContext()));
        priceLabel.setTextColor(Color.parseColor(color));
        priceLabel.setText("Price: $" + PrefsStore.getStringValue("20", getApplicationContext()));
        totalLabel.setTextColor(Color.parseColor(color));
        totalLabel.setText("Price: $" + PrefsStore.getStringValue("20", getApplicationContext()));
        // The balance goes through ResponseParser because ExchangePrototype stores it in
        // default-locale form. The price under key "20" was stored in Locale.US form, so it is
        // parsed directly.
        balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
        price = Double.parseDouble(PrefsStore.getStringValue("20", getApplicationContext()));
        Double.parseDouble(PrefsStore.getStringValue("20", getApplicationContext()));
        // Max 5 gives positions 0 to 5, which is 0 to 25 percent in 5 percent steps.
        tipSlider.setMax(5);
        // Fills the labels for a zero tip before any listener is attached.
        this.updateTip(0);
        tipSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTip(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons step the slider by one and stay within 0 to max. setProgress fires
        // onProgressChanged, which calls updateTip, so the labels refresh exactly as they do for a
        // drag.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipSlider.getProgress() > 0) tipSlider.setProgress(tipSlider.getProgress() - 1);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipSlider.getProgress() < tipSlider.getMax())
                    tipSlider.setProgress(tipSlider.getProgress() + 1);
            }
        });
        // Rejects a total above the balance: price 10.00 with a 20 percent tip needs 12.00 and
        // fails against a balance of 11.50. Otherwise it saves the price again in Locale.US form,
        // "Tip: " under key "23" and tipText under key "21", then starts the resolved screen.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (price + tipAmount > balance) {
                    new android.app.AlertDialog.Builder(ExchangeTipVC.this)
                            .setTitle("Too much")
                            .setMessage("The total exceeds your available balance, try reducing the tip.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    PrefsStore.putStringValue("20", String.format(Locale.US, "%.2f", price), getApplicationContext());
                    PrefsStore.putStringValue("23", "Tip: ", getApplicationContext());
                    PrefsStore.putStringValue("21", tipText, getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext()));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        });
    }
}
