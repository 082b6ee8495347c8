/*
 * Shows the terms layout and closes it when the back button is tapped; the only state kept is the
 * button reference, which onCreate fills after setContentView.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// this is the terms and services view opened from the credit card form
public class NewCreditCardVC extends Activity {

    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_credit_card_vc);

        backButton = (Button)findViewById(R.id.btnBack);

        // return to the credit card form
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() pops this screen instead of starting another, so the screen that opened
                // it comes back into view.
                finish();
            }
        });
    }
}
