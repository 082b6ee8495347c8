/*
 * Asks the server for the exchange balance when the screen opens and shows it in dollars, or shows
 * an error line if the request or the reply fails. onCreate binds the label and spinner, then
 * loadBalance starts one of two request tasks depending on the platform version, each paired with
 * its own Handler. Both Handlers route the reply to showBalance or showConnectionError, and those
 * two methods are the only places the spinner is hidden.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ExchangeBalanceVC extends Activity {

    TextView messageLabel;
    ProgressBar progressBar;

    /**
     * Built while the activity is constructed on the main thread, so replies arrive on that thread
     * and the views can be updated directly.
     */
    Handler httpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // What 1 carries the reply text in obj and what 2 signals a failed request; any other
            // value leaves the spinner running.
            switch (msg.what)
            {

                case 1:

                    String results = (String)msg.obj;

                    // A reply containing "FAIL" or "UNKNOWN" anywhere is rejected before any
                    // attempt to parse it.
                    if (results.contains("FAIL") || results.contains("UNKNOWN"))
                    {
                        showConnectionError();
                        return;
                    }

                    showBalance(results);

                    break;

                case 2:

                    showConnectionError();

                    break;

            }
        }
    };


    Handler httpsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 1:

                    String results = (String)msg.obj;

                    if (results.contains("FAIL") || results.contains("UNKNOWN"))
                    {
                        showConnectionError();
                        return;
                    }

                    showBalance(results);

                    break;

                case 2:

                    showConnectionError();

                    break;

            }
        }
    };




    private void loadBalance()
    {


        String urlString = "www.pay-service.example/services/MoreServices.aspx?func=exchangebalance&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext());



        // Only the task type depends on the API level; both tasks get the same URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            new HttpsRequestTask(httpsHandler).fetchText("https://" + urlString);
        }
        else
        {
            new HttpRequestTask(httpHandler).fetchText("https://" + urlString);
        }





    }


    void showConnectionError()
    {
        messageLabel.setText("Unable to connect to server, please try again.");
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Expects the whole reply to be a number; anything Double.parseDouble rejects falls back to
     * the error message. The value is divided by 100, so a reply of "1234" shows $12.34 and "5"
     * shows $0.05.
     */
    void showBalance(String balString)
    {


        double balance;
        try {
            balance = Double.parseDouble(balString);
        } catch (NumberFormatException e) {
            showConnectionError();
            return;
        }

        messageLabel.setText("Clear Token Exchange Balance: $" + String.format("%.2f", balance/100));
        progressBar.setVisibility(View.INVISIBLE);


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_balance_vc);




        progressBar = (ProgressBar)findViewById(R.id.spinner);
        messageLabel = (TextView)findViewById(R.id.lblMessage);


        TextView textLink = (TextView)findViewById(R.id.textViewWebsite);
        textLink.setText(Html.fromHtml("<a href=http://www.balance-portal.example>www.balance-portal.example</a>"));
        textLink.setMovementMethod(LinkMovementMethod.getInstance());







        // Runs after both views are bound, because a reply may call into them.
        loadBalance();



    }
}
