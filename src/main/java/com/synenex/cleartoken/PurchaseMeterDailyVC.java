/*
 * Shows one fixed-price purchase and hands off to the buy-and-activate screen when the pay button
 * is pressed. onCreate binds the views and applies a color theme read from PrefsStore key "5". It
 * wires the handlers and calls checkMeterHours last, which either fills the labels through
 * showAmountAndUnits or hides the payment controls. A repeating Handler task clears tapCount every
 * three seconds, so six quick taps on the top image open the token reset screen; onDestroy cancels
 * that task. The price, captions and time window are all read from SharedState.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fixed-price purchase screen. It shows SharedState.fee as the price and hides the pay button
 * outside the daily time window given by dayBegin and dayEnd.
 */
public class PurchaseMeterDailyVC extends Activity {

    ImageView topImage;
    TextView numberLabel;
    TextView unitsLabel;
    TextView amountLabel;
    ImageButton exitButton;
    TextView actionLabel;

    /**
     * Taps on the top image since the last periodic reset; reaching six opens the reset-token
     * screen.
     */
    int tapCount = 0;
    Handler handler = new Handler();
    /**
     * Re-posts itself every 3000 ms, so tapCount is cleared on a fixed schedule rather than timed
     * from the first tap, and six taps must land between two resets.
     */
    Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            handler.postDelayed(resetTapRunnable, 3000);
        }
    };

    /**
     * If dayBegin or dayEnd is empty there is no time window, and the amount is always
     * shown.
     */
    void checkMeterHours() {
        // The empty checks come first, so sdf.parse is only reached when both times are non-empty.
        if (SharedState.dayBegin.equals("") == true) {
            showAmountAndUnits();
        }
        else {
            if (SharedState.dayEnd.equals("") == true) {
                showAmountAndUnits();
            }
            else {
                //This stores times in 12 hour format
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.US);
                try {
                    Date datetime = new Date();
                    String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(datetime);
                    // Each time is joined to today's date, so dayBegin and dayEnd must match
                    // "hh:mm:ss aa", for example "08:00:00 AM"; Locale.US keeps the AM/PM markers
                    // in English whatever the device language.
                    Date startRelayTime = sdf.parse(currentDate + " " + SharedState.dayBegin);
                    Date endRelayTime = sdf.parse(currentDate + " " + SharedState.dayEnd);
                    System.out.println(startRelayTime);
                    System.out.println(endRelayTime);
                    datetime = new Date();
                    // Both tests are strict: with a window of 08:00:00 AM to 06:00:00 PM, 10:00 AM
                    // shows the amount, while the exact begin and end instants count as outside.
                    if (startRelayTime.before(datetime) == true && endRelayTime.after(datetime) == true) {
                        showAmountAndUnits();
                    }
                    else {
                        // Outside the window the pay button, its caption and the amount are hidden.
                        // A non-empty dayInvalid replaces the default message.
                        exitButton.setVisibility(View.INVISIBLE);
                        amountLabel.setVisibility(View.INVISIBLE);
                        actionLabel.setVisibility(View.INVISIBLE);
                        if (SharedState.dayInvalid.equals("") == true) {
                            unitsLabel.setText("Outside of regular meter hours");
                        } else {
                            unitsLabel.setText(SharedState.dayInvalid);
                        }
                    }
                } catch (ParseException e) {
                    // Unlike the outside-window branch, the amount and units labels keep whatever
                    // text they already had.
                    e.printStackTrace();
                    // A window that cannot be read takes no payment.
                    exitButton.setVisibility(View.INVISIBLE);
                    actionLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Prefixes fee with the currency symbol. Any text whose second-last character is the decimal
     * point gets a zero appended, so 2.5 shows as "$2.50" and 2.25 stays "$2.25". The text must be
     * at least two characters long for the substring. The units label gets dayValid.
     */
    void showAmountAndUnits() {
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
        unitsLabel.setText(SharedState.dayValid);
    }

    /**
     * Sets tokenRequested before leaving. This screen finishes, so back does not return here.
     */
    void goToResetToken() {
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), ResetClearTokenVC.class);
        startActivity(intent);
        // Zero for both animations switches screens without a transition.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable; without this it would keep being rescheduled after
        // the screen is gone.
        handler.removeCallbacks(resetTapRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous activity: the shared session, if any, is
        // disconnected through disconnectGatt, then the scan list is started and this screen
        // finishes.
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
        setContentView(R.layout.activity_purchase_meter_daily_vc);
        topImage = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        // PrefsStore key "4" supplies the number shown at the top.
        numberLabel.setText(PrefsStore.getStringValue("4", getApplicationContext()));
        unitsLabel = (TextView) findViewById(R.id.lblUnits);
        amountLabel = (TextView) findViewById(R.id.lblAmount);

        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionLabel = (TextView) findViewById(R.id.lblActionText);
        // Key "5" names the color theme; any value other than the five cases below keeps the blue
        // defaults set just after.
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
        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount >= 6) {
                    goToResetToken();
                }
            }
        });
        // The first reset runs 100 ms after creation, then every 3000 ms from there.
        handler.postDelayed(resetTapRunnable, 100);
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
                // A fixed-price purchase is always a single increment.
                SharedState.incrementsBought = "1";
                // Saves the displayed amount and units text under keys "7" and "8", so the values
                // stored are whatever checkMeterHours last left on screen.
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
        // Called last because it reads and hides views bound above.
        checkMeterHours();
    }
}
