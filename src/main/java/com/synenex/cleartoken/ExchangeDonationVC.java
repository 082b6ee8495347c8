/*
 * Offers to round the purchase under key "20" up to the next whole dollar and donate the
 * difference. If the purchase is already a whole number, the screen forwards at once to the
 * ScreenRouter screen. Otherwise it shows the donation and the rounded total. The yes button then
 * checks that total against the balance under key "22" before saving the donation under keys "21"
 * and "23".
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

public class ExchangeDonationVC extends Activity {


    Button yesButton, noButton;
    TextView priceLabel, donationLabel, totalLabel;
    /**
     * Kept as a field because onCreate assigns it twice, which a local read by the listener could
     * not allow.
     */
    double donationAmount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_donate_vc);



        final double price;

        priceLabel = (TextView)findViewById(R.id.lblPrice);
        priceLabel.setText("Purchase: $" + PrefsStore.getStringValue("20",getApplicationContext()));

        price = Double.parseDouble(PrefsStore.getStringValue("20",getApplicationContext()));
        donationAmount = price;

        // A whole price leaves nothing to round. The return stops the rest of onCreate from
        // binding views and listeners on a screen that is already finishing.
        if (price == (int)price)
        {
            startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
            overridePendingTransition( 0, 0);
            finish();
            return;
        }


        // Casting to int drops the cents, so 4.30 gives 4 and then 5; the donation is 5 - 4.30,
        // shown as 0.70, and the total is shown as 5.00.
        double whole = (int)price;
        whole += 1;

        donationAmount = whole - price;



        donationLabel = (TextView)findViewById(R.id.lblDonation);
        donationLabel.setText("Donation: $" + String.format("%.2f", donationAmount));

        totalLabel = (TextView)findViewById(R.id.lblTotal);
        totalLabel.setText("Total: $" + String.format("%.2f", whole));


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



                double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));

                double fee = Double.parseDouble(PrefsStore.getStringValue("20", getApplicationContext()));

                // The sum equals the rounded total, so with 4.30 the balance must be at least
                // 5.00. The dialog path writes no keys.
                if (fee + donationAmount > balance)
                {
                    new AlertDialog.Builder(ExchangeDonationVC.this)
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

                PrefsStore.putStringValue("23", "Donation: ", getApplicationContext());
                // Saved with a literal "$" and two decimals, for example "$0.70".
                PrefsStore.putStringValue("21", "$" + String.format("%.2f", donationAmount), getApplicationContext());
                startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
                overridePendingTransition( 0, 0);
                finish();

            }
        });




    }
}
