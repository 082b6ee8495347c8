/*
 * Lets the user pick how many increments to buy, shows the matching price and duration, and hands
 * off to the buy-and-activate screen. onCreate themes the views from PrefsStore key "5", sizes the
 * slider from maxIncrements and sets the starting count. It then attaches the slider listener,
 * through which the +/- buttons also act. Every count change goes through setAmount, which writes
 * the price, the duration text and SharedState.incrementsBought together, so the three stay in
 * step. The six-tap reset-token gesture and back behaviour match the fixed-price screen, with a
 * repeating Handler task clearing tapCount.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Variable-quantity purchase screen. A slider and the +/- buttons choose a count from 1 to
 * maxIncrements, priced at count times fee and shown in minutes or hours.
 */
public class PurchaseMeterVC extends Activity {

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
     * Taps counted toward the six that open the reset-token screen.
     */
    int tapCount = 0;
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
     * value is the 1-based count. The price is value times balance, rounded to cents and padded to
     * two decimals: 3 × 0.5 = 1.5 gives "$1.5", which becomes "$1.50".
     */
    void setAmount(int value) {
        // Rounding to cents removes binary error before printing: 3 × 0.35 is 1.0499999999999998,
        // and times 100 that rounds to 105, giving "$1.05", which the padding below leaves alone.
        String amountStr = SharedState.currencySymbol + Math.round(value * SharedState.fee * 100) / 100.0;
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
        // Kept in step with the price, so the exit button need not set it.
        SharedState.incrementsBought = value + "";
        // increments is the number of units per step: value 3 with increments "15" gives 45. A
        // increments that is not an integer throws NumberFormatException.
        int qty = value * Integer.parseInt(SharedState.increments);
        // Only "H" selects hours; "M" and every other value fall to minutes, and a quantity of
        // exactly 1 takes the singular word.
        switch(SharedState.units) {
            case "M":
            default:
                if (qty == 1) {
                    unitsLabel.setText(qty + " Minute");
                }
                else {
                    unitsLabel.setText(qty + " Minutes");
                }
                break;
            case "H":
                if (qty == 1) {
                    unitsLabel.setText(qty + " Hour");
                }
                else {
                    unitsLabel.setText(qty + " Hours");
                }
                break;
        }
    }

    /**
     * Flags a token request in shared state, opens the reset-token screen with no animation and
     * finishes this one.
     */
    void goToResetToken() {
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), ResetClearTokenVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the reposting runnable so it stops once the screen is destroyed.
        handler.removeCallbacks(resetTapRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back disconnects the shared session, if any, via disconnectGatt and returns to the scan
        // list instead of the previous screen.
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_meter_vc);
        topImage = findViewById(R.id.imgTop);
        numberLabel = findViewById(R.id.lblNumber);
        // Key "4" gives the number shown at the top.
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        unitsLabel = findViewById(R.id.lblUnits);
        amountLabel = findViewById(R.id.lblAmount);
        minusButton = findViewById(R.id.btnMinus);
        plusButton = findViewById(R.id.btnPlus);
        slider = findViewById(R.id.slider);
        exitButton = findViewById(R.id.btnExit);
        actionLabel = findViewById(R.id.lblActionText);
        // Unrecognised theme names keep the blue defaults set below.
        String bgColor = PrefsStore.getStringValue("5", getApplicationContext());
        String themeColor = "#03a9f4";
        int topImageResource = R.drawable.blue_token;
        int minusImageResource = R.drawable.slider_minus_blue;
        int plusImageResource = R.drawable.slider_plus_blue;
        int buttonImageResource = R.drawable.pay_blue;
        switch (bgColor) {
            case "AMBER":
                themeColor = "#ffc107";
                topImageResource = R.drawable.amber_token;
                minusImageResource = R.drawable.slider_minus_amber;
                plusImageResource = R.drawable.slider_plus_amber;
                buttonImageResource = R.drawable.pay_amber;
                break;
            case "BLUE":
                themeColor = "#03a9f4";
                topImageResource = R.drawable.blue_token;
                minusImageResource = R.drawable.slider_minus_blue;
                plusImageResource = R.drawable.slider_plus_blue;
                buttonImageResource = R.drawable.pay_blue;
                break;
            case "PURPLE":
                themeColor = "#673ab7";
                topImageResource = R.drawable.purple_token;
                minusImageResource = R.drawable.slider_minus_purple;
                plusImageResource = R.drawable.slider_plus_purple;
                buttonImageResource = R.drawable.pay_purple;
                break;
            case "RED":
                themeColor = "#f44336";
                topImageResource = R.drawable.red_token;
                minusImageResource = R.drawable.slider_minus_red;
                plusImageResource = R.drawable.slider_plus_red;
                buttonImageResource = R.drawable.pay_red;
                break;
            case "GREEN":
                themeColor = "#4caf50";
                topImageResource = R.drawable.green_token;
                minusImageResource = R.drawable.slider_minus_green;
                plusImageResource = R.drawable.slider_plus_green;
                buttonImageResource = R.drawable.pay_green;
                break;
        }
        topImage.setImageResource(topImageResource);
        numberLabel.setTextColor(Color.parseColor(themeColor));
        unitsLabel.setTextColor(Color.parseColor(themeColor));
        amountLabel.setTextColor(Color.parseColor(themeColor));
        minusButton.setBackgroundResource(minusImageResource);
        plusButton.setBackgroundResource(plusImageResource);
        // SRC_IN tints the slider track and thumb with the theme color while keeping their shapes.
        slider.getProgressDrawable().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.SRC_IN);
        slider.getThumb().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.SRC_IN);
        exitButton.setBackgroundResource(buttonImageResource);
        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount >= 6) {
                    goToResetToken();
                }
            }
        });
        // The first reset runs after 100 ms, then every 3000 ms.
        handler.postDelayed(resetTapRunnable, 100);
        // An empty actionText falls back to the caption PAY.
        if (SharedState.actionText.equals("") == true) {
            actionLabel.setText("PAY");
        }
        else {
            actionLabel.setText(SharedState.actionText);
        }
        // Slider progress is 0-based while the count is 1-based, so maxIncrements "10" gives max 9,
        // i.e. counts 1 to 10. maxIncrements may hold a decimal such as "10.0"; its fraction is
        // dropped.
        slider.setMax((int)Double.parseDouble(SharedState.maxIncrements) - 1);
        // A positive sliderPosition preselects that count. setAmount is called directly because the
        // change listener is attached only further down. Otherwise the count starts at 1.
        if (SharedState.sliderPosition > 0) {
            // The cast truncates sliderPosition to a whole count for both the slider and the
            // amount.
            slider.setProgress((int) SharedState.sliderPosition - 1);
            setAmount((int) SharedState.sliderPosition);
        }
        else {
            setAmount(1);
        }
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            //This is fired as the slider moves
            public void onProgressChanged(SeekBar rangeSeekBar, int seekValue, boolean fromUser) {
                // Fires for drags and for the setProgress calls made by the +/- buttons, so every
                // change reaches setAmount; adding 1 turns the 0-based progress into the count.
                setAmount(seekValue + 1);
            }

            @Override
            //Fired when the user touches the slider
            public void onStartTrackingTouch(SeekBar rangeSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar rangeSeekBar) {
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 0 is count 1, the lowest, so minus does nothing there.
                if (slider.getProgress() > 0) {
                    slider.setProgress(slider.getProgress() - 1);
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With maxIncrements "10", plus stops once progress reaches 9, matching the slider
                // max set earlier.
                if (slider.getProgress() < (Double.parseDouble(SharedState.maxIncrements)) - 1.0d) {
                    slider.setProgress(slider.getProgress() + 1);
                }
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a double tap cannot open the next screen twice;
                // incrementsBought was already set by setAmount.
                exitButton.setEnabled(false);
                // Saves the shown price and duration text under keys "7" and "8" before leaving.
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", unitsLabel.getText().toString(), getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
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
    }
}
