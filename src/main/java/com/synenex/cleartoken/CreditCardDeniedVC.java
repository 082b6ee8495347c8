/*
 * Shows one screen whose Continue button resets the value under key "14" to an empty string and
 * then replaces this activity with CreditCardInfoVC with no transition animation. The form starts
 * from the same cleared value that submitPayment also writes before each attempt.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * This activity serves as the entry point, by tapping the Continue button, to the view controller in which the user adds his/her credit card info
 * It is shown when a credit card was denied and allows the user to try again
 */
public class CreditCardDeniedVC extends Activity {

    Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_denied_vc);

        // set up button references
        continueButton = (Button)findViewById(R.id.btnContinue);

        // add listeners
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear the stored billing state
                PrefsStore.putStringValue("14", "", getApplicationContext());

                startActivity(new Intent(getApplicationContext(), CreditCardInfoVC.class));
                // Passing 0 for both animations makes the switch instant, and finish removes this
                // screen so that Back from the form does not return here.
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
