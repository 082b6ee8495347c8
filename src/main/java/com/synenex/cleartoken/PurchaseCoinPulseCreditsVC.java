/*
 * Lets the user pick a number of increments on a slider, prices the choice with the shared credit
 * fee and ratio, and routes either to payment or to a buy screen. updateSelection is the single
 * place that turns a 1-based selection into labels, button visibility and the SharedState fields
 * creditsLeft and incrementsBought; the slider listener, the plus and minus buttons and onCreate
 * all reach it. onCreate must compute maxCredits from the stored exchange balance before the first
 * updateSelection call, because that call compares the cost with the credit balance plus
 * maxCredits. The pay button builds receipt text into SharedState and opens BuyAndActivateVC,
 * while six quick taps on the token image open TransmitPowerVC.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class PurchaseCoinPulseCreditsVC extends Activity {
    /**
     * Counts taps on the token image; tapResetTask sets it back to 0 every three seconds, so six
     * taps must land inside one window.
     */
    int tapCount = 0;

    private AdView adView;

    ImageView tokenImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;

    ImageButton minusButton;
    ImageButton plusButton;
    SeekBar slider;
    ImageButton exitButton;
    TextView actionTextLabel;
    TextView balanceLabel;

    Button buyButton;

    /**
     * Set in onCreate as the stored exchange balance divided by 0.25, truncated; it is added to
     * the credit balance when deciding whether the selection is affordable.
     */
    int maxCredits = 0;
    /**
     * The last 1-based selection passed to updateSelection; the pay button prices the receipt with
     * it.
     */
    int selectedCredits = 0;

    /**
     * Created on the main thread, so tapResetTask runs on the UI thread alongside the tap listener
     * that increments tapCount.
     */
    Handler handler = new Handler();

    /**
     * credits is 1-based, one more than the slider progress. The cost is (int)
     * SharedState.creditFee * credits, where the cast applies to creditFee alone before the
     * multiplication. The same figure feeds the units label and the affordability test.
     */
    void updateSelection(int credits) {
        selectedCredits = credits;
        String numberString = "" + ((int) SharedState.creditFee * credits);

        // With a positive credit balance the label shows the cost with a singular or plural unit,
        // such as 1 Credit or 3 Credits; otherwise it shows only Spend.
        if (SharedState.creditsBalance > 0)
            if (numberString.equals("1")) unitsLabel.setText(numberString + " Credit");
            else unitsLabel.setText(numberString + " Credits");
        else unitsLabel.setText("Spend");

        Log.i("PurCoinPulseCreditsVC", numberString);

        // ((int) SharedState.creditFee * credits) is what you are paying
        if (((int) SharedState.creditFee * credits) > SharedState.creditsBalance + maxCredits) {
            exitButton.setVisibility(ImageButton.INVISIBLE);
            actionTextLabel.setVisibility(TextView.INVISIBLE);
            buyButton.setVisibility(Button.VISIBLE);
        } else {
            exitButton.setVisibility(ImageButton.VISIBLE);
            actionTextLabel.setVisibility(TextView.VISIBLE);
            buyButton.setVisibility(Button.INVISIBLE);
        }

        // Here the whole product is subtracted before the int cast, which drops any fraction; the
        // result goes negative when the selection costs more than the balance.
        SharedState.creditsLeft = (int) (SharedState.creditsBalance - credits * SharedState.creditFee);
        SharedState.incrementsBought = "" + credits;

        // The money amount is fee times selection times creditRatio, turned into text by
        // ResponseParser.formatCurrency and then padded below.
        String s = "" + (SharedState.creditFee * credits * SharedState.creditRatio);
        s = ResponseParser.formatCurrency(s);
        // pad a single decimal digit to two
        switch (s.substring(s.length() - 2)) {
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
                // For example, a text ending in .5 becomes .50, while one already ending in two
                // decimals, such as 3.25, matches no case and is left unchanged.
                s = s + "0";
                break;
        }
        if (SharedState.creditsBalance > 0)
            amountLabel.setText("= " + s);
        else amountLabel.setText("= " + s);
    }

    // opens the transmit power screen
    void goToTransmitPower() {
        // The flag stays set in SharedState after this activity finishes.
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), TransmitPowerVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish(); // kill this page from activity stack
    }

    // clears the tap count on the token image every three seconds
    Runnable tapResetTask = new Runnable() {
        @Override
        public void run() {
            // Clears the count and reposts itself. This forms a three-second loop that starts 100
            // ms after onCreate and runs until onDestroy removes it.
            tapCount = 0;
            handler.postDelayed(tapResetTask, 3000);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending run stops the self-reposting loop; without this the handler would
        // keep running it after the activity is gone.
        handler.removeCallbacks(tapResetTask);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back drops any open GATT connection and returns to ScanForDevicesTVC, finishing this
        // screen instead of going back to the previous one.
        if (SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
        Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish(); // kill this page from activity stack
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_coin_pulse_credits_vc);

        // The completion callback is empty, and the banner request below is made straight away
        // without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { } });

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        tokenImage = (ImageView) findViewById(R.id.imgTop);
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
        buyButton = (Button) findViewById(R.id.buttonBuy);

        int amberImage = R.drawable.pay_amber;
        int blueImage = R.drawable.pay_blue;
        int greenImage = R.drawable.pay_green;
        int purpleImage = R.drawable.pay_purple;
        int redImage = R.drawable.pay_red;
        int amberMinus = R.drawable.slider_minus_amber;
        int blueMinus = R.drawable.slider_minus_blue;
        int greenMinus = R.drawable.slider_minus_green;
        int purpleMinus = R.drawable.slider_minus_purple;
        int redMinus = R.drawable.slider_minus_red;
        int amberPlus = R.drawable.slider_plus_amber;
        int bluePlus = R.drawable.slider_plus_blue;
        int greenPlus = R.drawable.slider_plus_green;
        int purplePlus = R.drawable.slider_plus_purple;
        int redPlus = R.drawable.slider_plus_red;
        int amberToken = R.drawable.amber_token;
        int blueToken = R.drawable.blue_token;
        int greenToken = R.drawable.green_token;
        int purpleToken = R.drawable.purple_token;
        int redToken = R.drawable.red_token;

        String themeColor = "#03a9f4"; // CUSTOM BLUE
        // The stored theme value picks the token, minus, plus and pay images and a text color.
        // BLUE shares the default branch, so any unrecognised value gets the blue set.
        switch (PrefsStore.getStringValue("5", getApplicationContext())) {
            case "AMBER":
                tokenImage.setImageResource(amberToken);
                minusButton.setBackgroundResource(amberMinus);
                plusButton.setBackgroundResource(amberPlus);
                exitButton.setBackgroundResource(amberImage);
                themeColor = "#ffc107"; // AMBER
                break;
            case "BLUE":
            default:
                tokenImage.setImageResource(blueToken);
                minusButton.setBackgroundResource(blueMinus);
                plusButton.setBackgroundResource(bluePlus);
                exitButton.setBackgroundResource(blueImage);
                themeColor = "#03a9f4"; // CUSTOM BLUE
                break;
            case "GREEN":
                tokenImage.setImageResource(greenToken);
                minusButton.setBackgroundResource(greenMinus);
                plusButton.setBackgroundResource(greenPlus);
                exitButton.setBackgroundResource(greenImage);
                themeColor = "#4caf50"; // GREEN
                break;
            case "PURPLE":
                tokenImage.setImageResource(purpleToken);
                minusButton.setBackgroundResource(purpleMinus);
                plusButton.setBackgroundResource(purplePlus);
                exitButton.setBackgroundResource(purpleImage);
                themeColor = "#673ab7"; // PURPLE
                break;
            case "RED":
                tokenImage.setImageResource(redToken);
                minusButton.setBackgroundResource(redMinus);
                plusButton.setBackgroundResource(redPlus);
                exitButton.setBackgroundResource(redImage);
                themeColor = "#f44336"; // RED
                break;
        }
        numberLabel.setTextColor(Color.parseColor(themeColor));
        unitsLabel.setTextColor(Color.parseColor(themeColor));
        amountLabel.setTextColor(Color.parseColor(themeColor));
        balanceLabel.setTextColor(Color.parseColor(themeColor));
        // SRC_IN replaces the drawables' own color with the theme color while keeping their shape.
        slider.getProgressDrawable().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.SRC_IN);
        slider.getThumb().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.SRC_IN);

        String s = " (=$" + Math.round(((int) SharedState.creditsBalance) * SharedState.creditRatio * 100) / 100.0;
        switch (s.substring(s.length() - 2)) {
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
                s = s + "0";
                break;
        }

        double dblAmount = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));
        // Example: a stored exchange balance of 10.10 parses to 10.1, and 10.1 / 0.25 = 40.4
        // truncates to 40.
        maxCredits = (int) (dblAmount / 0.25);

        // With a positive balance the label shows whole credits. It adds the exchange balance line
        // only when the balance is below maxIncrements and the exchange balance is over 0.25.
        if (SharedState.creditsBalance > 0) {
            balanceLabel.setText("Credits in your account: " + (int) SharedState.creditsBalance);
            // also show the exchange balance when below the maximum and there is exchange money left
            if ((SharedState.creditsBalance < Double.parseDouble(SharedState.maxIncrements))
                && (ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext())) > 0.25))
                balanceLabel.setText(balanceLabel.getText().toString() + "\nExchange balance: $" + PrefsStore.getStringValue("22", getApplicationContext()));
        }
        else {
            // With no credits, only the exchange balance is shown.
            balanceLabel.setText("Exchange balance: $" + PrefsStore.getStringValue("22", getApplicationContext()));
        }

        // Hidden as a starting state; updateSelection below sets the final visibility of this and
        // the pay button.
        buyButton.setVisibility(Button.INVISIBLE);

        tokenImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The sixth tap within one three-second reset window opens TransmitPowerVC.
                if (++tapCount >= 6) {
                    goToTransmitPower();
                }
            }
        });
        handler.postDelayed(tapResetTask, 100);

        // An empty actionText falls back to PAY as the label over the pay button.
        if (SharedState.actionText.equals("")) actionTextLabel.setText("PAY");
        else actionTextLabel.setText(SharedState.actionText);

        // Progress is 0-based while selections are 1-based, so maxIncrements 10 gives progress 0
        // to 9 for selections 1 to 10.
        slider.setMax((int) Double.parseDouble(SharedState.maxIncrements) - 1);
        // The change listener is attached only further down, so this setProgress does not trigger
        // updateSelection and the call is made explicitly. A saved position of 3 sets progress 2
        // and selects 3; with no saved position, selection 1 is priced.
        if (SharedState.sliderPosition > 0) {
            slider.setProgress(((int) SharedState.sliderPosition) - 1);
            updateSelection((int) SharedState.sliderPosition);
        }
        else updateSelection(1);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void	onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic changes from the plus and minus buttons
                // reprice through here too.
                updateSelection(progress + 1);
            }

            @Override
            public void	onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void	onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at progress 0, which is selection 1.
                if (slider.getProgress() > 0)
                    slider.setProgress(slider.getProgress() - 1);
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the slider maximum, maxIncrements minus 1.
                if (slider.getProgress() < Double.parseDouble(SharedState.maxIncrements) - 1)
                    slider.setProgress(slider.getProgress() + 1);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prevent a second tap while leaving
                exitButton.setEnabled(false);

                if (SharedState.creditsBalance > 0) {
                    // If the credits cover the cost, the receipt lists the whole credits spent and
                    // the remaining credit balance.
                    if (SharedState.creditsBalance >= selectedCredits * SharedState.creditFee) {
                        SharedState.receiptText = "Transaction complete \r\n" + (int) (selectedCredits * SharedState.creditFee) + " Credits\r\n" + "Credits balance: " + (int) (SharedState.creditsBalance - selectedCredits * SharedState.creditFee);
                    } else {
                        // Otherwise the uncovered credits are converted with creditRatio and taken
                        // from the exchange balance. Example: balance 4, fee 1 and selection 10
                        // leave 6 uncovered; at ratio 0.25 that is $1.50, so an exchange balance
                        // of 10.00 shows 8.50 left.
                        double balance = selectedCredits * SharedState.creditFee - SharedState.creditsBalance;
                        double remainder = balance * SharedState.creditRatio;
                        String dollarAmount = String.format("%.2f", (ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext())) - remainder));
                        SharedState.receiptText = "Transaction complete \r\n" + (int) SharedState.creditsBalance + " Credits and $" + String.format("%.2f", (balance * SharedState.creditRatio)) + "\r\n";
                        SharedState.receiptText = SharedState.receiptText + "Credits balance: 0\r\n";
                        SharedState.receiptText = SharedState.receiptText + "Exchange balance: $" + dollarAmount;
                    }
                } else {
                    // no credits: the amount comes from the exchange balance
                    String dollarAmount = String.format("%.2f", (ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext())) - (selectedCredits * SharedState.creditFee - SharedState.creditsBalance) * SharedState.creditRatio));
                    // The charge is the cost minus the non-positive balance, times creditRatio;
                    // for example, balance 0, fee 1, selection 8 and ratio 0.25 charge 2.00.
                    SharedState.receiptText = "Transaction complete \r\n" + SharedState.currencySymbol + String.format("%.2f", ((selectedCredits * SharedState.creditFee - SharedState.creditsBalance) * SharedState.creditRatio)) + "\r\n";
                    SharedState.receiptText = SharedState.receiptText + "Exchange balance: $" + dollarAmount;
                }

                // The units label text is saved under key 7, and key 8 is cleared before
                // BuyAndActivateVC opens.
                PrefsStore.putStringValue("7", unitsLabel.getText().toString(), getApplicationContext());
                PrefsStore.putStringValue("8", "", getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish(); // kill this page from activity stack
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with Back, any open GATT connection is dropped before switching to
                // NotEnoughCreditsExchange.
                if (SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
                Intent intent = new Intent(getApplicationContext(), NotEnoughCreditsExchange.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish(); // kill this page from activity stack
            }
        });

        // This runs after the theme switch, so a device icon, when present, replaces the theme's
        // token image.
        if (SharedState.deviceIcon != null) {
            tokenImage.setBackground(null); // remove the background so the bitmap shows
            tokenImage.setImageBitmap(SharedState.deviceIcon);
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void k() {
            }

            @Override
            public void q() {
            }

            @Override
            public void p() {
            }

            @Override
            public void E() {
            }
        });
    }
}
