/*
 * Shows how long remains until the time stored under key "10", as six digit images (HH MM SS), on
 * a screen styled by the colour name stored under key "12" and labelled with the text under key
 * "11". onCreate works out the remaining seconds once: if any are left it starts a self-reposting
 * runnable on the shared handler that calls updateCountdown about once a second, otherwise it goes
 * straight to ScanForDevicesTVC. The tick loop is stopped through the same countdownRunnable field
 * in three places: updateCountdown when the time has passed, the scan button, and onDestroy.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TimeRemainingVC extends Activity{

    /**
     * The one handler that both posts and removes countdownRunnable; removeCallbacks only cancels
     * ticks posted through this same instance.
     */
    final Handler handler = new Handler();

    Button scanButton;

    ImageView topImage;
    TextView numberLabel;
    ImageButton exitButton;
    /**
     * Set only in onCreate when time remains. The runnable reposts itself through this field, and
     * every removeCallbacks call passes this field to end the loop.
     */
    Runnable countdownRunnable;

    /**
     * Each view shows one digit, set as its background drawable by updateCountdown.
     */
    ImageView hoursTensView, hoursOnesView, minutesTensView, minutesOnesView, secondsTensView, secondsOnesView;

    /**
     * Recomputes the remaining seconds from the stored value and the current clock on every tick
     * instead of decrementing a counter, so a late or dropped tick still shows the correct time.
     */
    void updateCountdown(){
        int createdTimeInt = PrefsStore.getIntValue("10", getApplicationContext());
        int nowInt = (int) (System.currentTimeMillis() / 1000L);
        // Both values are whole seconds; for example, a stored 1000 with now at 900 leaves 100.
        int countdownInt = createdTimeInt - nowInt;
        // A negative value stops the loop and leaves the digits as last drawn; exactly zero is let
        // through, so the final tick draws 00:00:00.
        if(countdownInt < 0){
            handler.removeCallbacks(countdownRunnable);
            return;
        }

        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        // Below 3600 the hours stay 0. For example, 3725 gives hours 1 and leaves 125, which the
        // next step splits into minutes 2 and seconds 5, shown as 01:02:05.
        if(countdownInt >= 3600) {
            hours = countdownInt / 3600;
            countdownInt = countdownInt - 3600*hours;
        }

        if(countdownInt >= 60) {
            minutes = countdownInt / 60;
            countdownInt = countdownInt - 60*minutes;
        }

        // Always true here, because negative values returned earlier and the subtractions above
        // never go below zero.
        if(countdownInt >= 0){
            seconds = countdownInt;
        }

        // Each unit is split into tens and ones digits; 12 hours gives 1 and 2. With 100 or more
        // hours the tens value is 10 or above, no case below matches, and that view keeps its
        // previous image.
        int hoursOfHours = hours / 10;
        int singleHours = hours % 10;
        int hoursOfMinutes = minutes / 10;
        int singleMinutes = minutes % 10;
        int hoursOfSeconds = seconds / 10;
        int singleSeconds = seconds % 10;

        // This and the following switches all map a digit from 0 to 9 to the matching drawable,
        // one switch per view.
        switch(singleSeconds) {
            case 0:
                secondsOnesView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                secondsOnesView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                secondsOnesView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                secondsOnesView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                secondsOnesView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                secondsOnesView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                secondsOnesView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                secondsOnesView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                secondsOnesView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                secondsOnesView.setBackgroundResource(R.drawable.nine);
                break;
        }

        switch(hoursOfSeconds) {
            case 0:
                secondsTensView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                secondsTensView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                secondsTensView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                secondsTensView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                secondsTensView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                secondsTensView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                secondsTensView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                secondsTensView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                secondsTensView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                secondsTensView.setBackgroundResource(R.drawable.nine);
                break;
        }

        switch(singleMinutes) {
            case 0:
                minutesOnesView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                minutesOnesView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                minutesOnesView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                minutesOnesView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                minutesOnesView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                minutesOnesView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                minutesOnesView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                minutesOnesView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                minutesOnesView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                minutesOnesView.setBackgroundResource(R.drawable.nine);
                break;
        }

        switch(hoursOfMinutes) {
            case 0:
                minutesTensView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                minutesTensView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                minutesTensView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                minutesTensView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                minutesTensView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                minutesTensView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                minutesTensView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                minutesTensView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                minutesTensView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                minutesTensView.setBackgroundResource(R.drawable.nine);
                break;
        }

        switch(singleHours) {
            case 0:
                hoursOnesView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                hoursOnesView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                hoursOnesView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                hoursOnesView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                hoursOnesView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                hoursOnesView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                hoursOnesView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                hoursOnesView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                hoursOnesView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                hoursOnesView.setBackgroundResource(R.drawable.nine);
                break;
        }

        // The last switch; from here on all six views show the newly computed time.
        switch(hoursOfHours) {
            case 0:
                hoursTensView.setBackgroundResource(R.drawable.zero);
                break;
            case 1:
                hoursTensView.setBackgroundResource(R.drawable.one);
                break;
            case 2:
                hoursTensView.setBackgroundResource(R.drawable.two);
                break;
            case 3:
                hoursTensView.setBackgroundResource(R.drawable.three);
                break;
            case 4:
                hoursTensView.setBackgroundResource(R.drawable.four);
                break;
            case 5:
                hoursTensView.setBackgroundResource(R.drawable.five);
                break;
            case 6:
                hoursTensView.setBackgroundResource(R.drawable.six);
                break;
            case 7:
                hoursTensView.setBackgroundResource(R.drawable.seven);
                break;
            case 8:
                hoursTensView.setBackgroundResource(R.drawable.eight);
                break;
            case 9:
                hoursTensView.setBackgroundResource(R.drawable.nine);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_remaining_vc);

        topImage = (ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        hoursTensView = (ImageView) findViewById(R.id.hoursTens);
        hoursOnesView = (ImageView) findViewById(R.id.hoursOnes);
        minutesTensView = (ImageView) findViewById(R.id.minuteTens);
        minutesOnesView = (ImageView) findViewById(R.id.minuteOnes);
        secondsTensView = (ImageView) findViewById(R.id.secondsTens);
        secondsOnesView = (ImageView) findViewById(R.id.secondsOnes);
        scanButton = (Button) findViewById(R.id.buttonScan);


        final String cellColor = PrefsStore.getStringValue("12", getApplicationContext());
        // Blue is the default, so any stored name other than the five cases below keeps the blue
        // drawable and colour.
        int bgColorInt = R.drawable.blue_token;
        String colorInHex = "#03a9f4";

        switch(cellColor) {
            case "AMBER":
                bgColorInt = R.drawable.amber_token;
                colorInHex = "#ffc107";
                break;
            case "PURPLE":
                bgColorInt = R.drawable.purple_token;
                colorInHex = "#673ab7";
                break;
            case "BLUE":
                bgColorInt = R.drawable.blue_token;
                colorInHex = "#03a9f4";
                break;
            case "RED":
                bgColorInt = R.drawable.red_token;
                colorInHex = "#f44336";
                break;
            case "GREEN":
                bgColorInt = R.drawable.green_token;
                colorInHex = "#4caf50";
                break;
        }

        // The drawable styles the top image, and the hex string is parsed into the label's text
        // colour.
        topImage.setBackgroundResource(bgColorInt);
        numberLabel.setTextColor(Color.parseColor(colorInHex));
        numberLabel.setText(PrefsStore.getStringValue("11", getApplicationContext()));

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes this activity; onDestroy then removes any pending tick.
                finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the next tick before leaving so updateCountdown does not run while this
                // activity is finishing.
                handler.removeCallbacks(countdownRunnable);
                Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
                startActivity(intent);
                // Passing 0 for both animations makes the switch to the scan screen happen without
                // a transition.
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Same computation as in updateCountdown, but the countdown starts only when strictly more
        // than zero seconds remain.
        int createdTimeInt = PrefsStore.getIntValue("10", getApplicationContext());
        int nowInt = (int) (System.currentTimeMillis() / 1000L);
        int countdownInt = createdTimeInt - nowInt;

        if(countdownInt > 0) {
            // The first tick runs after 100 ms so the digits appear almost at once; after that
            // each run reposts itself every 1000 ms.
            handler.postDelayed(countdownRunnable = new Runnable() {
                public void run() {

                    // Posted first, so that updateCountdown can take it back when the time is up.
                    handler.postDelayed(countdownRunnable, 1000);

                    updateCountdown();

                }
            }, 100);
        }else{
            // With no time left, opens the scan screen and finishes this one, so Back does not
            // return to an expired countdown.
            Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        // Stops any pending tick so the runnable does not touch the views after the activity is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

}
