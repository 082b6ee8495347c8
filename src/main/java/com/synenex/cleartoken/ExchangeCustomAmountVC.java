/*
 * Lets the user type a custom donation amount, with the text tinted by the colour name stored
 * under key "5", and checks the amount before continuing. When the exit button is pressed, the
 * entered amount is parsed, added to the value under key "20" and compared with the balance parsed
 * from key "22". Only when the amount parses and fits are the label and the formatted amount saved
 * under keys "23" and "21", and then the screen chosen by ScreenRouter is started. Otherwise a
 * dialog reports the problem and puts focus back on the input.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ExchangeCustomAmountVC extends Activity {

    ImageButton exitButton;
    TextView actionLabel;
    EditText amountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_custom_amount);



        exitButton = (ImageButton)findViewById(R.id.btnExit);
        actionLabel = (TextView)findViewById(R.id.lblActionText);
        amountInput = (EditText)findViewById(R.id.editTextAmount);



        amountInput.requestFocus();


        // -1 matches no case in the next switch, so an unrecognised colour name keeps the blue
        // defaults set below.
        int colorFlag = -1;
        switch (PrefsStore.getStringValue("5", getApplicationContext()))
        {
            case "AMBER":
                colorFlag = 0;
                break;

            case "PURPLE":
                colorFlag = 1;
                break;

            case "BLUE":
                colorFlag = 2;
                break;

            case "GREEN":
                colorFlag = 3;
                break;

            case "RED":
                colorFlag = 4;
                break;
        }



        int screenColor = R.drawable.pay_blue;
        String colorName = "#03a9f4";

        // Each flag picks a drawable for the exit button and a hex colour for the typed text; case
        // 2 restates the defaults.
        switch (colorFlag)
        {
            case 0:
                screenColor = R.drawable.pay_amber;
                colorName = "#ffc107";
                break;

            case 1:
                screenColor = R.drawable.pay_purple;
                colorName = "#673ab7";
                break;

            case 2:
                screenColor = R.drawable.pay_blue;
                colorName = "#03a9f4";
                break;

            case 3:
                screenColor = R.drawable.pay_green;
                colorName = "#4caf50";
                break;

            case 4:
                screenColor = R.drawable.pay_red;
                colorName = "#f44336";
                break;
        }

        amountInput.setTextColor(Color.parseColor(colorName));
        exitButton.setBackgroundResource(screenColor);


        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {


                // Read at click time rather than in onCreate, so the check uses whatever values
                // are stored when the button is pressed.
                double balance = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", getApplicationContext()));

                double fee = Double.parseDouble(PrefsStore.getStringValue("20", getApplicationContext()));

                double tip = 0.0;
                // An empty or non-numeric entry throws here; the dialog reports it, and the return
                // stops anything from being saved.
                try {
                    tip = Double.parseDouble(amountInput.getText().toString());
                }
                catch (Exception ex)
                {
                    new AlertDialog.Builder(ExchangeCustomAmountVC.this)
                            .setTitle("Invalid Amount")
                            .setMessage("Please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    amountInput.requestFocus();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    return;
                }

                // A total equal to the balance passes. With 4.50 under key "20" and a balance of
                // 6.00, an entry of 1.50 totals 6.00 and is accepted, while an entry of 2 totals
                // 6.50 and is refused.
                if (fee + tip > balance)
                {
                    new AlertDialog.Builder(ExchangeCustomAmountVC.this)
                            .setTitle("Too much")
                            .setMessage("The total exceeds your available balance, please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    amountInput.requestFocus();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    return;
                }

                // The "Donation: " label is what makes ExchangeFinal send key "21" as a donation.
                // The amount gets the currency symbol and two decimals, so an entry of 2.5 is
                // saved as the symbol followed by "2.50".
                PrefsStore.putStringValue("23", "Donation: ", getApplicationContext());
                PrefsStore.putStringValue("21", SharedState.currencySymbol + String.format("%.2f", tip), getApplicationContext());
                startActivity(new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext())));
                // Zero resources turn off the transition animation, and finish ends this screen so
                // Back does not return to it.
                overridePendingTransition( 0, 0);
                finish();
            }
        });
    }
}
