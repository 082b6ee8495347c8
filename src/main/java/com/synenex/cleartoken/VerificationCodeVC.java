/*
 * Checks the code the user types against the verification code stored in preferences and, on a
 * match, routes the user according to a blacklist lookup. A match copies the entered phone number
 * into the preference that both web requests read, then fires the blacklist and phone-validation
 * requests. Only the blacklist reply moves the user on: to the suspended-account screen, the
 * device scan screen or the connection-problem screen. Each request uses HttpRequestTask below
 * Lollipop and HttpsRequestTask otherwise, each with its own handler.
 */
package com.synenex.cleartoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VerificationCodeVC extends AppCompatActivity {

    Button verifyButton;
    TextView enteredNumberView;
    EditText codeEditText;


    /**
     * A message with what 1 brings the reply text; what 2 marks a failed request, which goes
     * straight to the connection-problem screen.
     */
    Handler blacklistHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    handleBlacklistResult((String) message.obj);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };

    /**
     * Handles messages the same way for the request class used below Lollipop.
     */
    Handler blacklistHandlerLegacy = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    handleBlacklistResult((String) message.obj);
                    break;
                case 2:
                    openInternetIssue();
                    break;
            }
        }
    };

    // The validation result is not acted upon
    Handler phoneHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    Handler phoneHandlerLegacy = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    /**
     * Reads the number from key "3", so it must run after the verify button has copied the number
     * there.
     */
    private void checkPhoneValidated() {
        String phoneString = "www.app-services.example/services/MoreServices.aspx?func=validatedPhoneNumber&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new HttpRequestTask(phoneHandlerLegacy).fetchText("https://" + phoneString);
        } else {
            new HttpsRequestTask(phoneHandler).fetchText("https://" + phoneString);
        }
    }

    private void checkBlacklisted() {
        String blacklistString = "www.app-services.example/services/?func=blacklisted&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext());
        // Both URLs use https; only the request class changes with the OS level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new HttpRequestTask(blacklistHandlerLegacy).fetchText("https://" + blacklistString);
        } else {
            new HttpsRequestTask(blacklistHandler).fetchText("https://" + blacklistString);
        }
    }

    /**
     * Opens the connection-problem screen without a transition animation and finishes this one, so
     * going back does not return here.
     */
    void openInternetIssue() {
        Intent intent = new Intent(getApplicationContext(), InternetIssueVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The reply is compared exactly and case-sensitively: "TRUE" leads to AccountSuspendedVC,
     * "FALSE" to ScanForDevicesTVC, and anything else, including "true" or an empty reply, is
     * treated as a connection problem.
     */
    void handleBlacklistResult(String result) {
        Intent intent;
        if (result.equals("TRUE")) {
            intent = new Intent(getApplicationContext(), AccountSuspendedVC.class);
        } else if (result.equals("FALSE")) {
            intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        } else {
            openInternetIssue();
            return;
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code_vc);

        enteredNumberView = (TextView) findViewById(R.id.textViewEntered);
        // Shows the number stored under "2", which is copied to key "3" once the code matches.
        enteredNumberView.setText("Number entered: " + PrefsStore.getStringValue("2", getApplicationContext()));

        codeEditText =(EditText)findViewById(R.id.editTextCode);
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Either a hardware Enter key or the keyboard's Done action submits, and returning
                // false leaves the keyboard's default handling in place. verifyButton is assigned
                // further down; this listener only fires on user input after onCreate returns, by
                // which time the field is set.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_DONE) {
                    verifyButton.callOnClick();
                }
                return false;
            }
        });
        codeEditText.requestFocus();

        verifyButton = (Button) findViewById(R.id.buttonVerify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verificationCodePref = PrefsStore.getStringValue("1", getApplicationContext());
                String enteredCode = codeEditText.getText().toString();
                // Compares the raw text with no trimming, so a trailing space makes a correct code
                // fail. On a match the number is copied to "3" before either request is built,
                // because both read it from there; the blacklist request is sent first, but the
                // replies can arrive in either order.
                if (verificationCodePref.equals(enteredCode)) {
                    PrefsStore.putStringValue("3", PrefsStore.getStringValue("2", getApplicationContext()), getApplicationContext());
                    checkBlacklisted();
                    checkPhoneValidated();
                } else {
                    new AlertDialog.Builder(VerificationCodeVC.this)
                            .setTitle("Invalid Code")
                            .setMessage("Invalid code, please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            }
        });
    }
}
