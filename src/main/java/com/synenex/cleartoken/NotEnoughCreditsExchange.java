/*
 * Tells the user their credits are not enough and offers three ways out. They can open a fixed
 * funding page in the browser, open a location-specific purchase site whose address is stored
 * under PrefsStore key "18", or return to device scanning. The title and message name
 * SharedState.deviceName. Back and the retry button both go to ScanForDevicesTVC and finish this
 * screen rather than returning to the one that opened it.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotEnoughCreditsExchange extends Activity {
    Button tryAgainButton;
    Button exchangeButton;
    Button buyCreditsButton;
    TextView titleLabel;
    TextView messageLabel;

    /**
     * Replaces default Back behavior, so the user lands on the device scan instead of the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_enough_credits_exchange_vc);
        exchangeButton = (Button) findViewById(R.id.buttonExchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("https://www.funding-portal.example/AddFunds/FundingMethod.aspx");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                // The page opens in an external browser activity while this screen stays in place
                // beneath it.
                startActivity(launchBrowser);
            }
        });
        titleLabel = (TextView)findViewById(R.id.textViewTitle);
        titleLabel.setText(SharedState.deviceName + " Credits");
        messageLabel = (TextView)findViewById(R.id.textViewMessage);
        messageLabel.setText("Credits purchased using this choice can only be used at " + SharedState.deviceName + " locations. If you are using a promo code or special pricing unique to this location, then select this option.");
        buyCreditsButton = (Button)findViewById(R.id.buttonBuy);
        buyCreditsButton.setText(PrefsStore.getStringValue("18", getApplicationContext()));
        buyCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("http://" + PrefsStore.getStringValue("18", getApplicationContext()));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        tryAgainButton = (Button)findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
