/*
 * Shown when funds are not enough after a device session, and drops the device link as soon as it
 * is created. The label's layout text is cleared when SharedState.receiptText is non-empty. Its
 * buttons return to InitialScreenVC or open the funding page in the browser.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotEnoughExchange extends Activity {
    Button exchangeButton;
    Button tryAgainButton;
    TextView notEnoughLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_enough_exchange_vc);
        // disconnectGatt is called with no null check, so SharedState.clientSession must be set
        // before this screen starts.
        SharedState.clientSession.disconnectGatt();
        notEnoughLabel = (TextView)findViewById(R.id.textViewNotEnough);
        if (SharedState.receiptText.length()>0) {
            notEnoughLabel.setText("");
        }
        tryAgainButton = (Button)findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),InitialScreenVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
        exchangeButton = (Button)findViewById(R.id.buttonExchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("https://www.funding-portal.example/AddFunds/FundingMethod.aspx");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
    }
}
