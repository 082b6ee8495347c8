/*
 * Sends the exchange request, built from stored values, as soon as the screen opens and acts on
 * the server's reply. onCreate builds the URL and starts one of two request tasks depending on the
 * platform version. Each task has its own Handler, and both pass a reply to handleResult and a
 * failed request to showFailure. A reply containing "4020" fills SharedState.receiptText and opens
 * BuyAndActivateVC. Anything else ends in the failure dialog, whose button closes this screen.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ExchangeFinal extends Activity {



    Handler httpsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 1:

                    String results = (String)msg.obj;

                    handleResult(results);

                    break;

                case 2:

                    showFailure();

                    break;

            }
        }
    };


    Handler httpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 1:

                    String results = (String)msg.obj;


                    handleResult(results);

                    break;

                case 2:

                    showFailure();

                    break;

            }
        }
    };

    void showFailure()
    {
        new AlertDialog.Builder(ExchangeFinal.this)
                .setTitle("Transaction Failed")
                .setMessage("The transaction failed. Please try again.")
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    void handleResult(String results)
    {
        // Only an exact "FAIL" is caught here; any other text falls through to the "4020" test.
        if (results.equals("FAIL"))
        {
            showFailure();
            return;
        }

        if (results.contains("4020"))
        {
            // The payment line uses the raw text under key "20", so "4.5" appears as "Payment
            // Amount: $4.5".
            SharedState.receiptText = "Transaction Complete " + "\r\nPayment Amount: $" + PrefsStore.getStringValue("20", getApplicationContext());

            // The extra line is skipped only when key "21" is exactly "$0.00". With "Donation: "
            // and "$0.70" stored, it reads "Donation: $0.70".
            if (!PrefsStore.getStringValue("21", getApplicationContext()).equals("$0.00"))
                SharedState.receiptText += "\r\n" + PrefsStore.getStringValue("23", getApplicationContext()) + PrefsStore.getStringValue("21", getApplicationContext());


            // Show completion screen
            startActivity(new Intent(getApplicationContext(), BuyAndActivateVC.class));
            overridePendingTransition( 0, 0);
            finish();
            return;
        }


        // Unknown error
        showFailure();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_final);


        // Make request
        String urlString = "www.pay-service.example/services/MoreServices.aspx?func=exchange&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + "&fee=" + PrefsStore.getStringValue("20", getApplicationContext()) + "&tip=" + (PrefsStore.getStringValue("23", getApplicationContext()).contains("Tip")?PrefsStore.getStringValue("21", getApplicationContext()):"$0.00") + "&donation=" + (PrefsStore.getStringValue("23", getApplicationContext()).contains("Donation")?PrefsStore.getStringValue("21", getApplicationContext()):"$0.00") + "&donateaccount=" + KeyGenerator.buildQueryString(getApplicationContext());


        // In the URL above, key "23" decides where key "21" goes. A label containing "Tip" sends
        // it as the tip and one containing "Donation" sends it as the donation, with "$0.00" for
        // the other field; with neither, both fields are "$0.00".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            new HttpsRequestTask(httpsHandler).fetchText("https://" + urlString);
        }
        else
        {
            new HttpRequestTask(httpHandler).fetchText("https://" + urlString);
        }






    }
}
