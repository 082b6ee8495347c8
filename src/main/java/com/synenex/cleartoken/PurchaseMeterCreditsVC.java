/*
 * Shows a purchase screen where a seek bar and plus and minus buttons choose a step count. Every
 * change goes through updateCreditDisplay, which recomputes the credit, price and time labels and
 * writes creditsLeft and incrementsBought into SharedState. onCreate reads the theme from
 * PrefsStore, tints the views and seeds the display from SharedState.sliderPosition, and only then
 * attaches the seek bar listener. A repeating runnable clears a tap counter, so six taps on the
 * top image between resets open ResetClearTokenVC. The pay button saves the amount and units texts
 * and moves to BuyAndActivateVC, while back disconnects the GATT session and returns to
 * ScanForDevicesTVC.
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
 * Lets the user pick how many steps to buy, from 1 up to the count parsed from SharedState.maxIncrements.
 * It shows the resulting credits, price and time, then hands off to BuyAndActivateVC.
 */
public class PurchaseMeterCreditsVC extends Activity {

    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton minusButton;
    ImageButton plusButton;
    SeekBar slider;
    ImageButton exitButton;
    TextView actionTextLabel;
    TextView balanceLabel;
    TextView exceedsLabel;
    /**
     * Counts taps on the top image since the last reset; reaching six opens ResetClearTokenVC.
     */
    int tapCount = 0;

    /**
     * Handler() binds to the Looper of the thread that creates the activity, so the reset runnable
     * runs on the UI thread, the same thread as the click listener that increments tapCount.
     */
    Handler handler = new Handler();

    /**
     * Clears tapCount and reposts itself every 3000 ms, so six taps must fall between two resets
     * to count. onDestroy removes it to end the loop.
     */
    Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            handler.postDelayed(resetTapRunnable, 3000);
        }
    };


    /**
     * value is the 1-based step, which is the slider progress + 1. The cast binds to
     * SharedState.creditFee alone, so creditFee is truncated before the multiply.
     */
    void updateCreditDisplay(int value) {
        // Math.round of the cent amount divided by 100.0 rounds to whole cents. A whole price such
        // as 3 prints as "3.0" and is padded below.
        double price = Math.round((int) SharedState.creditFee * value * SharedState.creditRatio * 100) / 100.0;
        String priceText = " (=$" + price;
        int numChars = priceText.length();
        // Example: creditFee 2, value 3 and creditRatio 0.25 give 1.5. That becomes " (=$1.5" with
        // suffix ".5", which is padded to " (=$1.50".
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
        // Here the whole product is cast to int, so the credit count is creditFee times the step,
        // truncated. Only exactly "1" takes the singular word.
        String newLabel = (int) (SharedState.creditFee * value) + "";
        if (newLabel.equals("1")) {
            amountLabel.setText(newLabel + " Credit " + priceText + ")");
        } else {
            amountLabel.setText(newLabel + " Credits " + priceText + ")");
        }

        // Hides the pay button when the chosen credits exceed SharedState.creditsBalance, the figure shown
        // as the account balance. An equal amount still allows paying.
        if (value * SharedState.creditFee > SharedState.creditsBalance) {
            exitButton.setVisibility(View.INVISIBLE);
            actionTextLabel.setVisibility(View.INVISIBLE);
            exceedsLabel.setVisibility(View.VISIBLE);
        } else {
            exitButton.setVisibility(View.VISIBLE);
            actionTextLabel.setVisibility(View.VISIBLE);
            exceedsLabel.setVisibility(View.INVISIBLE);
        }

        // Balance after this purchase, truncated toward zero. It goes negative in the case where
        // the branch above hid the pay button.
        SharedState.creditsLeft = (int)(SharedState.creditsBalance - value * SharedState.creditFee);
        // Stored as the decimal string of the 1-based step.
        SharedState.incrementsBought = value + "";
        // Throws NumberFormatException if SharedState.increments is not a whole number. Example:
        // value 3, increments "15" and symbol "M" show "45 Minutes".
        int promptedValue = value * Integer.parseInt(SharedState.increments);
        // Any symbol other than "H", including "M", labels the value in minutes. Only a value of
        // exactly 1 takes the singular word.
        switch (SharedState.units) {
            case "M":
                if (promptedValue == 1) {
                    unitsLabel.setText(promptedValue + " Minute");
                } else {
                    unitsLabel.setText(promptedValue + " Minutes");
                }
                break;
            case "H":
                if (promptedValue == 1) {
                    unitsLabel.setText(promptedValue + " Hour");
                } else {
                    unitsLabel.setText(promptedValue + " Hours");
                }
                break;
            default:
                if (promptedValue == 1) {
                    unitsLabel.setText(promptedValue + " Minute");
                } else {
                    unitsLabel.setText(promptedValue + " Minutes");
                }
                break;
        }
    }



    /**
     * Sets SharedState.tokenRequested before leaving. finish() drops this screen, so back does not
     * return to it.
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
        // Stops the self-reposting runnable. Otherwise the handler queue keeps the anonymous
        // runnable, and with it this activity, and keeps firing after the screen is gone.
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

        setContentView(R.layout.activity_purchase_meter_credits_vc);

        topImage = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        unitsLabel = (TextView) findViewById(R.id.lblUnits);
        amountLabel = (TextView) findViewById(R.id.lblAmount);
        minusButton = (ImageButton) findViewById(R.id.btnMinus);
        plusButton = (ImageButton) findViewById(R.id.btnPlus);
        slider = (SeekBar) findViewById(R.id.slider);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionTextLabel = (TextView) findViewById(R.id.lblActionText);
        balanceLabel = (TextView) findViewById(R.id.lblBalance);
        exceedsLabel = (TextView) findViewById(R.id.lblExceeds);


        String themeStr = PrefsStore.getStringValue("5", getApplicationContext());
        // Theme names map to an index first. A name that matches no case keeps index 2, the same
        // result as empty or "BLUE".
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
        int minusResource = R.drawable.slider_minus_blue;
        int plusResource = R.drawable.slider_plus_blue;
        int payButtonResource = R.drawable.pay_blue;

        switch (themeColor) {
            case 0:
                themeColorStr = "#ffc107";
                tokenResource = R.drawable.amber_token;
                minusResource = R.drawable.slider_minus_amber;
                plusResource = R.drawable.slider_plus_amber;
                payButtonResource = R.drawable.pay_amber;
                break;
            case 1:
                themeColorStr = "#673ab7";
                tokenResource = R.drawable.purple_token;
                minusResource = R.drawable.slider_minus_purple;
                plusResource = R.drawable.slider_plus_purple;
                payButtonResource = R.drawable.pay_purple;
                break;
            case 2:
                themeColorStr = "#03a9f4";
                tokenResource = R.drawable.blue_token;
                minusResource = R.drawable.slider_minus_blue;
                plusResource = R.drawable.slider_plus_blue;
                payButtonResource = R.drawable.pay_blue;
                break;
            case 3:
                themeColorStr = "#4caf50";
                tokenResource = R.drawable.green_token;
                minusResource = R.drawable.slider_minus_green;
                plusResource = R.drawable.slider_plus_green;
                payButtonResource = R.drawable.pay_green;
                break;
            case 4:
                themeColorStr = "#f44336";
                tokenResource = R.drawable.red_token;
                minusResource = R.drawable.slider_minus_red;
                plusResource = R.drawable.slider_plus_red;
                payButtonResource = R.drawable.pay_red;
                break;
        }

        topImage.setImageResource(tokenResource);
        numberLabel.setTextColor(Color.parseColor(themeColorStr));
        unitsLabel.setTextColor(Color.parseColor(themeColorStr));
        amountLabel.setTextColor(Color.parseColor(themeColorStr));
        balanceLabel.setTextColor(Color.parseColor(themeColorStr));
        exceedsLabel.setTextColor(Color.parseColor(themeColorStr));


        minusButton.setBackgroundResource(minusResource);
        plusButton.setBackgroundResource(plusResource);
        // SRC_IN keeps the shapes of the progress and thumb drawables but replaces their colour
        // with the theme colour.
        slider.getProgressDrawable().setColorFilter(Color.parseColor(themeColorStr), PorterDuff.Mode.SRC_IN);
        slider.getThumb().setColorFilter(Color.parseColor(themeColorStr), PorterDuff.Mode.SRC_IN);
        exitButton.setBackgroundResource(payButtonResource);
        // The balance is shown truncated to a whole number.
        balanceLabel.setText("Credits in your account: " + (int)SharedState.creditsBalance);
        // Starts hidden. updateCreditDisplay, called below, then sets it from the balance
        // comparison.
        exceedsLabel.setVisibility(View.INVISIBLE);


        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount >= 6) {
                    openResetClearToken();
                }
            }
        });
        // The first reset runs after 100 ms, and it repeats every 3000 ms from then on.
        handler.postDelayed(resetTapRunnable, 100);


        // An empty actionText falls back to the caption "PAY".
        if (SharedState.actionText.equals("")) {
            actionTextLabel.setText("PAY");
        } else {
            actionTextLabel.setText(SharedState.actionText);
        }

        // Progress 0..maxIncrements-1 maps to steps 1..maxIncrements; for example "10" gives max 9. The
        // parsed value is truncated, and a non-numeric string throws NumberFormatException.
        slider.setMax((int)Double.parseDouble(SharedState.maxIncrements) - 1);
        // The seek bar listener is attached below, so this setProgress raises no callback and the
        // display must be filled in explicitly. Without a positive sliderPosition the screen starts at
        // step 1.
        if (SharedState.sliderPosition > 0) {
            slider.setProgress((int)SharedState.sliderPosition - 1);
            updateCreditDisplay((int)SharedState.sliderPosition);
        } else {
            updateCreditDisplay(1);
        }
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Progress is 0-based, so progress 4 displays step 5.
                updateCreditDisplay(progress + 1);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setProgress fires onProgressChanged, which redraws the labels. These bounds keep
                // the step within 1..maxIncrements.
                if (slider.getProgress() > 0) {
                    slider.setProgress(slider.getProgress() - 1);
                }
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same parsed maxIncrements minus 1 that setMax used. For example, "10"
                // stops at progress 9, which is step 10.
                if (slider.getProgress() < Double.parseDouble(SharedState.maxIncrements) - 1) {
                    slider.setProgress(slider.getProgress() + 1);
                }
            }
        });



        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button first means a second tap before finish() takes effect does
                // not start BuyAndActivateVC twice.
                exitButton.setEnabled(false);
                // Saves the label texts exactly as shown, price suffix and unit word included,
                // under keys "7" and "8".
                PrefsStore.putStringValue("7", amountLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", unitsLabel.getText().toString(), getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });


        // Runs after the themed image was set, so a device icon from SharedState replaces the
        // token image. Clearing the background leaves only the bitmap.
        if (SharedState.deviceIcon != null) {
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
    }



}
