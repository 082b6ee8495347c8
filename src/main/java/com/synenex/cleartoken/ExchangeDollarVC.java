/*
 * Offers a fixed $1.00 donation on top of the purchase amount stored under key "20" and shows the
 * resulting total. Both buttons end by starting the screen chosen by ScreenRouter and finishing
 * this one. They differ only in what they save first under keys "21", "23" and "24".
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ExchangeDollarVC extends Activity {

    Button yesButton, noButton;
    TextView priceLabel, donationLabel, totalLabel;
    double price = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_dollar_vc);

        priceLabel = (TextView)findViewById(R.id.lblPrice);
        // The purchase line shows the stored text as is, while the total is formatted: a stored
        // "4.5" shows "Purchase: $4.5" and "Total: $5.50".
        priceLabel.setText("Purchase: $" + PrefsStore.getStringValue("20",getApplicationContext()));

        price = Double.parseDouble(PrefsStore.getStringValue("20",getApplicationContext()));


        double total = price + 1.0;



        donationLabel = (TextView)findViewById(R.id.lblDonation);
        donationLabel.setText("Donation: $1.00");

        totalLabel = (TextView)findViewById(R.id.lblTotal);
        totalLabel.setText("Total: $" + String.format("%.2f", total));

        noButton = (Button)findViewById(R.id.buttonNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declining records "0.00" under key "24" and leaves keys "21" and "23" untouched.
                PrefsStore.putStringValue("24", "0.00", getApplicationContext());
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



                // Both values are read from storage again on each tap instead of reusing the price
                // read in onCreate.
                double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));

                double fee = Double.parseDouble(PrefsStore.getStringValue("20", getApplicationContext()));

                // A total equal to the balance is still accepted. When the total is over, the
                // dialog's button moves on to the next screen without writing any keys, so nothing
                // records a donation.
                if (fee + 1.0 > balance)
                {
                    new AlertDialog.Builder(ExchangeDollarVC.this)
                            .setTitle("Too much")
                            .setMessage("The total exceeds your available balance, the program will proceed without making the donation.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
                                    overridePendingTransition( 0, 0);
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    return;
                }

                // All three keys are written before the next screen starts, so that screen can
                // read the donation label and amount.
                PrefsStore.putStringValue("23", "Donation: ", getApplicationContext());
                PrefsStore.putStringValue("21", "$1.00", getApplicationContext());
                PrefsStore.putStringValue("24", "1.00", getApplicationContext());
                startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
                overridePendingTransition( 0, 0);
                finish();

            }
        });


    }
}
