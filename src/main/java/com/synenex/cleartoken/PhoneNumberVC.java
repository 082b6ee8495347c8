/*
 * Collects a phone number, checks its length against rules picked from the SIM country, and sends
 * it as a query parameter to a verification-code service over HTTPS. The Send button's listener
 * does the checks, rewrites the field (adds a country prefix, strips a leading 1) and starts a
 * request task. The result comes back as a Message to one of the two handlers, and both call
 * handleResponse or openInternetIssue. Either outcome finishes this activity, so the disabled
 * field and hidden button are never restored here. The listener uses simCountry, which is read
 * once in onCreate.
 */
package com.synenex.cleartoken;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PhoneNumberVC extends androidx.appcompat.app.AppCompatActivity {
    EditText phoneField;
    Button sendButton;
    TextView messageView;
    ProgressBar progressBar;

    // response handler for the verification code request over https (1: response received, 2: request failed)
    Handler smsHandler = new Handler() {
        // This handler is created with the no-argument Handler constructor while the activity is
        // built on the main thread, so messages are handled on the UI thread and may start
        // activities. A message with what 1 must carry the response String in obj, and any other
        // what value is ignored.
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String response = (String) message.obj;
                    handleResponse(response);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };
    // response handler for the verification code request through the legacy task (1: response received, 2: request failed)
    Handler httpHandler = new Handler() {
        // Same dispatch as smsHandler; only the HttpRequestTask branch for SDK levels below
        // Lollipop posts to this one.
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String response = (String) message.obj;
                    handleResponse(response);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };

    /**
     * Every failure path ends here: InternetIssueVC replaces this screen with no transition
     * animation, and finish means Back will not return to the number entry.
     */
    void openInternetIssue() {
        Intent intent = new Intent(getApplicationContext(), InternetIssueVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish(); // kill this page from activity stack
    }

    /**
     * Success is judged only by the text message_id appearing anywhere in the response body; every
     * other body goes to the internet-issue screen, the same as a failed request.
     */
    void handleResponse(String response) {
		if (response.contains("message_id")) {
            // The response contains that ten-character marker, so it is at least ten characters
            // long and substring(0, 4) cannot go out of range.
            PrefsStore.putStringValue("1", response.substring(0, 4), getApplicationContext());
            // Stores the field text as rewritten by the Send listener, so an Australian entry is
            // saved with its 61 prefix, and an 11-digit number that starts with 1 is saved without
            // that 1.
            PrefsStore.putStringValue("2", phoneField.getText().toString(), getApplicationContext());
            // go to verification screen
            Intent intent = new Intent(getApplicationContext(), VerificationCodeVC.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish(); // kill this page from activity stack
        } else {
            openInternetIssue();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_vc);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a request is under way; the Send listener swaps it in for the button.
        progressBar.setVisibility(View.INVISIBLE);

        phoneField = (EditText) findViewById(R.id.editTextNumber);

        phoneField.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Pressing Enter or the keyboard's Done action runs the same checks and
                        // request as tapping Send.
                        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            sendButton.callOnClick();
                        }
                        // Returning false leaves the event unconsumed, so the keyboard still
                        // applies its default handling for the action.
                        return false;
                    }
                });

        phoneField.requestFocus();

        // get SIM region and adjust
        messageView = (TextView) findViewById(R.id.textView);
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a two-letter ISO code, which is uppercased here so the contains
        // checks below and in the Send listener match.
        final String simCountry = tel.getSimCountryIso().toUpperCase(); //"AU" "MX"
        // The generic 11-digit prompt is set first for every non-US country; the AU and MX checks
        // run afterwards and overwrite it, while US keeps the layout's default text.
        if (simCountry.contains("US") == false) {
            messageView.setText("Please enter up to 11 digits for your cell phone number with country code and we will send a verification code to activate the app.");
            phoneField.setHint("11-digit example: 49995557777");
        }
        if (simCountry.contains("AU")) {
            messageView.setText("Please enter your 9 digit cell phone number and we will send a verification code to activate the app. +61 will be added automatically.");
            phoneField.setHint("9-digit example: 755551111");
        }
        if (simCountry.contains("MX")) {
            messageView.setText("Please enter your 10 digit cell phone number and we will send a verification code to activate the app. +52 will be added automatically.");
            phoneField.setHint("10-digit example: 9995557777");
        }

        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check depends on the SIM country: AU needs exactly 9 characters, MX and US
                // exactly 10, and any other country 1 to 11. Only the length is checked, and each
                // failure shows a dialog and returns before any request is made.
                if (simCountry.contains("AU")) {
                    if (phoneField.getText().toString().length() != 9) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberVC.this);
                        builder.setTitle("Invalid Phone Number")
                                .setMessage("Please input 9 digit phone number, drop any leading zeros.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                    // The prefix is written back into the field because the request URL is built
                    // later from the field text; for example, 755551111 becomes 61755551111.
                    phoneField.setText("61" + phoneField.getText().toString());
                } else if (simCountry.contains("MX")) {
                    if (phoneField.getText().toString().length() != 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberVC.this);
                        builder.setTitle("Invalid Phone Number")
                                .setMessage("Please input 10 digit phone number, no country code.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                    phoneField.setText("52" + phoneField.getText().toString());
                } else if (simCountry.contains("US")) {
                    // US numbers are only length-checked and get no prefix added.
                    if (phoneField.getText().toString().length() != 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberVC.this);
                        builder.setTitle("Invalid Phone Number")
                                .setMessage("Please input 10 digit phone number, no country code.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                } else {
                    if (phoneField.getText().toString().isEmpty() || phoneField.getText().toString().length() > 11) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberVC.this);
                        builder.setTitle("Invalid Phone Number")
                                .setMessage("Phone Number needs to be, at most, 11 digits long including country and area code.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                }

                // disable further access to sendButton until network activity is done
                sendButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // The field stays disabled and the button hidden because both handler outcomes
                // finish this activity instead of returning to input.
                phoneField.setEnabled(false);

                // The text is never empty here, because every branch above rejects an empty field,
                // so substring(0, 1) is in range.
                String number = phoneField.getText().toString();
                // Only an 11-character text starting with 1 is shortened; for example, 14995557777
                // becomes 4995557777. AU and MX numbers start with 61 or 52 and are left alone.
                if ((number.substring(0, 1).equals("1")) && (number.length() == 11))     // strips leading 1
                    phoneField.setText(number.substring(1));

                // make the http request to the verification service API
                String url = "www.sms-service.example/VerificationCode/?phone=" + Uri.encode(phoneField.getText().toString());
                // Both branches request the same https URL, with the field text percent-encoded by
                // Uri.encode. They differ only in the task class and in the handler that receives
                // message 1 (response) or 2 (failure).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // modern API SSL/TLS functionality available on Android 5.0 and above
                    HttpsRequestTask httpsTask = new HttpsRequestTask(smsHandler);
                    httpsTask.fetchText("https://" + url);
                } else {
                    // https through the legacy task for devices below Android 5.0
                    HttpRequestTask httpTask = new HttpRequestTask(httpHandler);
                    httpTask.fetchText("https://" + url);
                }
            }
        });
    }
}
