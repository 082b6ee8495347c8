/*
 * Reports the remaining credit balance, cast to int for display, and links to the purchase site
 * stored under PrefsStore key "18". A retry button drops the device link and returns to
 * InitialScreenVC. The link is hidden when the SIM country code contains "AU".
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotEnoughCreditsVC extends Activity {
    Button tryAgainButton;
    TextView messageLabel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_enough_credits_vc);
        messageLabel = (TextView)findViewById(R.id.lblMessage);
        messageLabel.setText("You have " + (int) SharedState.creditsBalance + " credits remaining in your account. In order to use this Clear Token device please purchase more credits from the link below and try again.");
        tryAgainButton = (Button)findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device link is dropped before leaving, so InitialScreenVC does not start
                // with this session's connection still open.
                SharedState.clientSession.disconnectGatt();
                startActivity(new Intent(getApplicationContext(),InitialScreenVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
        TextView tv = (TextView)findViewById(R.id.textViewWebsite);
        String website = PrefsStore.getStringValue("18", getApplicationContext());
        tv.setText(website);
        tv.setText(Html.fromHtml("<a href=http://" + website + ">" + website + "</a>"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = manager.getSimCountryIso();
        // An empty country code, as returned when none is available, leaves the link shown.
        // INVISIBLE hides the link but keeps its layout space.
        if (countryCodeValue.toUpperCase().contains("AU")) {
            tv.setVisibility(View.INVISIBLE);
        }
    }
}
