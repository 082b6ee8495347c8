/*
 * Posts the value stored under preference key "3" as the "phone" form field to the
 * existing-customer page, then routes the user according to the answer. onCreate hides the payment
 * button and starts the request, and the request task reports back through messageHandler. Code 1
 * passes the result string to handleValidationResult, while code 2 opens the internet-issue
 * screen. A result containing "BSC" leads to device connection, a failure reveals the payment
 * button, and anything else is treated as a connection problem.
 */
package com.synenex.cleartoken;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AccountValidationVC extends Activity {

    TextView statusLabel;
    Button createButton;

    /**
     * Finishes after starting the next screen, so Back does not return here.
     */
    void goToInternetIssue() {
        Intent theNextView = new Intent(getApplicationContext(), InternetIssueVC.class);
        startActivity(theNextView);
        overridePendingTransition(0, 0);
        this.finish();
    }

    /**
     * The "BSC" check runs first, so a result containing both "BSC" and "NO" still goes to device
     * connection. Matching is by substring, so "NONE" also counts as a failure. Any other result,
     * even an empty one, ends on the internet-issue screen.
     */
    void handleValidationResult(String resultCode) {
        if (resultCode.contains("BSC")) {
            // The payment button's listener clears this same key.
            PrefsStore.putStringValue("14", "BSC", getApplicationContext());
            Intent theNextView = new Intent(getApplicationContext(), ConnectDeviceVC.class);
            startActivity(theNextView);
            overridePendingTransition(0, 0);
            this.finish();
            return;
        }
        if (resultCode.contains("FAILED") || resultCode.contains("NO")) {
            statusLabel.setText("This device requires payment information before you can use it. Please continue to the payment entry screen.");
            createButton.setVisibility(View.VISIBLE);
            return;
        }
        goToInternetIssue();
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message note) {
            switch (note.what) {
                case 1:
                    handleValidationResult((String) note.obj);
                    break;

                case 2:
                    goToInternetIssue();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler messageHandlerProd = new Handler() {
        @Override
        public void handleMessage(Message note) {
            switch (note.what) {
                case 1:
                    handleValidationResult((String) note.obj);
                    break;

                case 2:
                    goToInternetIssue();
                    break;
            }
        }
    };

    void loadExistingCustomer() {
        Map<String, String> thePostValues = new HashMap<String, String>();
        thePostValues.put("phone", PrefsStore.getStringValue("3", getApplicationContext()));
        // The outcome arrives later as messages to messageHandler instead of being returned here.
        HttpsRequestTask theRequest = new HttpsRequestTask(messageHandler);
        theRequest.postForm("https://" + "www.tokenshop.example/ExistingCustomer.aspx", thePostValues);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_validation_vc);
        statusLabel = findViewById(R.id.lblMessage);
        createButton = findViewById(R.id.buttonCreate);
        createButton.setVisibility(View.INVISIBLE);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops the shared GATT connection and clears key "14" before leaving for card
                // entry.
                SharedState.clientSession.disconnectGatt();
                PrefsStore.putStringValue("14", "", getApplicationContext());
                Intent theNextView = new Intent(getApplicationContext(), CreditCardInfoVC.class);
                startActivity(theNextView);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        loadExistingCustomer();
    }

}
