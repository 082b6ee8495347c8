/*
 * Asks whether to make a custom donation: yes opens ExchangeCustomAmountVC to enter the amount,
 * and no goes straight to the screen ScreenRouter picks. Neither choice stores anything, and each
 * one finishes this screen so Back does not return to it.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ExchangeDonateCustomVC extends Activity {

    Button yesButton,noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_donate_custom_vc);



        noButton = (Button)findViewById(R.id.buttonNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
                overridePendingTransition( 0, 0);
                finish();
            }
        });


        yesButton = (Button)findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // ExchangeCustomAmountVC goes on to the ScreenRouter screen itself once an amount
                // is accepted.
                startActivity(new Intent(getApplicationContext(), ExchangeCustomAmountVC.class));
                overridePendingTransition( 0, 0);
                finish();

            }
        });



    }
}
