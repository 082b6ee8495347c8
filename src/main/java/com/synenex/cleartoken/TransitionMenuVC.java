/*
 * Shows a fixed notice about the billing change and offers two actions. Try Again returns to
 * InitialScreenVC. The buy button is labelled with the value stored under key "18"; when tapped it
 * records "PRESSED" under key "25" and opens that same value as an http address in another app.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TransitionMenuVC extends Activity {

    Button tryAgainButton;
    Button buyButton;
    TextView messageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transition_menu_vc);

        messageLabel = (TextView) findViewById(R.id.lblMessage);
        messageLabel.setText("In order to be compliant with the latest international privacy laws, Acme Pay has transitioned to a credits based billing system. Our legacy system billed nightly for all transactions accumulated that day. With the new system, you simply pre-purchase credits through the URL below and the transactions are deducted from your balance in real time.");

        tryAgainButton = (Button) findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), InitialScreenVC.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        buyButton = (Button) findViewById(R.id.buttonBuy);
        // The same stored value is both the button text and, on click, the address to open.
        String btnTxt = PrefsStore.getStringValue("18", getApplicationContext());
        buyButton.setText(btnTxt);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before the address is opened, so the mark is saved even if no app can
                // open the link.
                PrefsStore.putStringValue("25", "PRESSED", getApplicationContext());
                Uri uri = Uri.parse("http://" + PrefsStore.getStringValue("18", getApplicationContext()));
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
                finish();
            }
        });

    }

}
