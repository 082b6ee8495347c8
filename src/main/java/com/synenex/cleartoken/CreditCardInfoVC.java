/*
 * Collects a cardholder name, card number, expiry month and year and a CVV, checks them in a fixed
 * order when Done is tapped, and posts them with phone, ID and KEY values to a billing URL. Each
 * failed check shows a dialog whose button refocuses the field at fault, and processing stops at
 * the first error. When every check passes, the form is locked and a progress bar is shown.
 * HttpsRequestTask reports back through messageHandler, which passes a reply to
 * handleAuthorizationResult and a failure to showCommunicationError. Success stores "BSC" under
 * key "14" and moves on to ScanForDevicesTVC, and any other outcome unlocks the form for another
 * try.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

// this class presents field for the user to enter his/her credit card info for billing and processes the entered information
public class CreditCardInfoVC extends Activity {

    /**
     * These are assigned in onCreate and used without null checks by showCommunicationError,
     * handleAuthorizationResult and the Done listener, so none of those may run before the lookups
     * in onCreate have finished.
     */
    EditText nameField, cardNumberField, monthField, cvvField, yearField;
    Button termsButton, doneButton;
    CheckBox approveCheckBox;
    ProgressBar progressBar;

    /**
     * Runs from messageHandler when what == 2. After showing the alert it re-enables exactly the
     * controls the Done listener disabled, so the user can edit the form and submit again.
     */
    void showCommunicationError() {

        // alert the user
        new AlertDialog.Builder(this)
                .setTitle("Communication Error")
                .setMessage("Unable to communicate with the Clear Token server, please try again.")
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                        // nothing needs to happen if the user hits the Got it button
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // re-enable the interface
        nameField.setEnabled(true);
        cardNumberField.setEnabled(true);
        monthField.setEnabled(true);
        yearField.setEnabled(true);
        cvvField.setEnabled(true);
        approveCheckBox.setEnabled(true);
        termsButton.setEnabled(true);
        doneButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    // use the Luhn algorithm to determine if the user entered a valid credit card number
    Boolean isValidCardNumber(String cardNumber) {
        int sum = 0;
        boolean alternate = false;

        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(cardNumber.substring(i, i + 1));
            if (alternate) {
                n = n * 2;
                if (n > 9) {
                    // For a doubled value from 10 to 18, n % 10 + 1 equals the sum of its two
                    // digits: 7 doubles to 14 and becomes 4 + 1 = 5.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            // Because the flag flips after every digit, the rightmost digit is never doubled,
            // whatever the length of the number.
            alternate = !alternate;
        }

        return (sum % 10 == 0);
    }

    // the authorization result from the server was received via the https handler
    void handleAuthorizationResult(String result) {
        if (result.contains("SUCCESS")) {
            progressBar.setVisibility(View.INVISIBLE);

            // set the token to be BSC
            PrefsStore.putStringValue("14", "BSC", getApplicationContext());

            // Opens the device scan and finishes this form with no animation, so Back does not
            // lead to the card entry again.
            startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
            overridePendingTransition(0, 0);
            finish();
        } else { // Fail!
            // alert the user
            new AlertDialog.Builder(this)
                    .setTitle("Authorization Failure")
                    .setMessage("The authorization attempt failed. Please verify that all your information is correct and try again.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                            // nothing needs to happen if the user hits the Got it button
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            // re-enable the interface
            nameField.setEnabled(true);
            cardNumberField.setEnabled(true);
            monthField.setEnabled(true);
            yearField.setEnabled(true);
            cvvField.setEnabled(true);
            approveCheckBox.setEnabled(true);
            termsButton.setEnabled(true);
            doneButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    // what == 1 carries the server response, what == 2 signals a communication failure
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // The payload is cast to String, so for what == 1 the request task has to send
                    // the response body as a String.
                    handleAuthorizationResult((String) message.obj);
                    break;
                case 2:
                    showCommunicationError();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the form body and starts the request, then returns at once; the outcome arrives later
     * through messageHandler. The caller has already disabled the form, so no second submission
     * can start until one of the handler paths re-enables it.
     */
    void submitPayment(String name, String cardNumber, String month, String year, String cvv) {
        // initialize the state variable
        PrefsStore.putStringValue("14", "", getApplicationContext());

        // The map keys are the field names sent in the posted form. The phone value is read from
        // key "3", and ID and KEY come from KeyGenerator; all of them are read or computed at call
        // time.
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("phone", PrefsStore.getStringValue("3", getApplicationContext()));
        credentials.put("Name", name);
        credentials.put("CC", cardNumber);
        credentials.put("Month", month);
        credentials.put("Year", year);
        credentials.put("CVV", cvv);
        credentials.put("ID", KeyGenerator.buildId(getApplicationContext()));
        credentials.put("KEY", KeyGenerator.buildKey(getApplicationContext()));

        String billingUrl = "https://" + "www.billing-portal.example/MobileBilling.aspx"; //!!!SECURITY

        // submit the billing request to the server
        HttpsRequestTask requestTask = new HttpsRequestTask(messageHandler);
        // A new task object is created for every submission, and its result reaches this activity
        // only through messageHandler.
        requestTask.postForm(billingUrl, credentials);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_info_vc);

        // we are no longer in session
        SharedState.tokenRequested = false;

        // allocate references to the controls
        nameField = (EditText) findViewById(R.id.etName);
        // Focus and select-all on the name field place the cursor there first, so typing replaces
        // any text already present.
        nameField.requestFocus();
        nameField.selectAll();
        cardNumberField = (EditText) findViewById(R.id.etCC);
        monthField = (EditText) findViewById(R.id.etMonth);
        yearField = (EditText) findViewById(R.id.etYear);
        cvvField = (EditText) findViewById(R.id.etCVV);
        approveCheckBox = (CheckBox) findViewById(R.id.chkApprove);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        // Stays hidden until Done passes every check. Only the Done listener and the two result
        // paths change its visibility.
        progressBar.setVisibility(View.INVISIBLE);

        // set up listeners
        termsButton = (Button) findViewById(R.id.btnTerms);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms screen is started without calling finish, so this form stays
                // underneath and Back returns to it.
                startActivity(new Intent(getApplicationContext(), NewCreditCardVC.class)); // bring up the terms and services view
            }
        });
        doneButton = (Button) findViewById(R.id.btnDone);
        // The checks run in this order: name, card length, month, year, CVV, card prefix, Luhn,
        // terms. Each one returns on failure, so only the first problem is reported on each tap.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get current user entries
                String nameOnCard = nameField.getText().toString().trim();
                // Because the text is trimmed first, a name made only of spaces counts as empty.
                if (nameOnCard.length() < 1) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Name Required")
                            .setMessage("The Name on Card is required.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    nameField.requestFocus();
                                    nameField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                // disallow any name entry that looks like a card number (starts with 4 or 5)
                if (nameOnCard.substring(0, 1).equals("4") || nameOnCard.substring(0, 1).equals("5")) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Invalid name")
                            .setMessage("Invalid Name On Card!")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    nameField.requestFocus();
                                    nameField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // validate the credit card number
                String cardNumber = cardNumberField.getText().toString().trim();
                int cardLength = cardNumber.length();
                // Only a minimum of 16 characters is enforced, so a 15-character entry stops here,
                // while longer entries go on to the prefix and Luhn checks.
                if (cardLength < 16) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Credit Card # Short")
                            .setMessage("A valid credit card number is required")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    cardNumberField.requestFocus();
                                    cardNumberField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // get the expiration month
                String month = monthField.getText().toString().trim();
                if (month.length() < 1) { // month is required
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Month required")
                            .setMessage("Expiration Month is required")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    monthField.requestFocus();
                                    monthField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                else { // ensure month is in the range we need and pad with a 0 if needed
                    Integer monthVal = Integer.parseInt(month);
                    // The range test works on the parsed value, so "0" and "13" are rejected and
                    // "1" through "12" pass.
                    if (monthVal < 1 || monthVal > 12) {
                        new AlertDialog.Builder(CreditCardInfoVC.this)
                                .setTitle("Invalid Month")
                                .setMessage("Expiration month can only be between 1 and 12")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                        monthField.requestFocus();
                                        monthField.selectAll();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                    else {
                        // Pads the month to two digits: "7" becomes "07", and "12" stays as it is.
                        if (month.length() == 1) month = "0" + month;
                    }
                }

                // get expiration year
                String year = yearField.getText().toString().trim();
                if (year.length() < 1) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Year required")
                            .setMessage("Expiration Year is required")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    yearField.requestFocus();
                                    yearField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                else {
                    // Only lengths of 2 and of 4 or more get past this point; a 2-digit entry is
                    // expanded just below.
                    if (year.length() == 1 || year.length() == 3) {
                        new AlertDialog.Builder(CreditCardInfoVC.this)
                                .setTitle("Invalid Year")
                                .setMessage("Expiration Year value is invalid")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                        yearField.requestFocus();
                                        yearField.selectAll();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                    // A two-digit entry nn becomes 20nn, so "31" is compared as 2031.
                    if (year.length() == 2) year = "20" + year; // prepend 20 if 21st century value is entered
                    Integer currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    Integer yearVal = Integer.parseInt(year);
                    // Accepts years from the current calendar year up to 16 years ahead, both ends
                    // included.
                    if (yearVal < currentYear || yearVal > currentYear + 16) {
                        new AlertDialog.Builder(CreditCardInfoVC.this)
                                .setTitle("Invalid Year")
                                .setMessage("Expiration Year has past or is too far into the future")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                        yearField.requestFocus();
                                        yearField.selectAll();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                }

                // check the CVV value
                String cvv = cvvField.getText().toString().trim();
                // Requires three or more characters after trimming.
                if (cvv.length() < 3) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("CVV Required")
                            .setMessage("The three digit card verification value is required")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    cvvField.requestFocus();
                                    cvvField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                // The card number has at least 16 characters by now, so its first character always
                // exists. Only numbers starting with 4 or 5 continue.
                if (!(cardNumber.substring(0, 1).equals("4") || cardNumber.substring(0, 1).equals("5"))) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Mastercard or Visa Only")
                            .setMessage("Sorry, we only accept Mastercard or Visa")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    cardNumberField.requestFocus();
                                    cardNumberField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                // The Luhn check runs last among the card checks, after the length and prefix
                // checks have passed.
                if (!isValidCardNumber(cardNumber)) { // use Luhn validation algorithm to be certain we can possibly process this card
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Invalid Credit Card #")
                            .setMessage("The credit card number is invalid. Possible type, please re-enter")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    cardNumberField.requestFocus();
                                    cardNumberField.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // ensure that the user has agreed to our terms and conditions
                if (!approveCheckBox.isChecked()) {
                    new AlertDialog.Builder(CreditCardInfoVC.this)
                            .setTitle("Terms and Conditions")
                            .setMessage("You must agree to the terms and conditions to continue")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                    // nothing needs to happen if the user hits the Got it button
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // disable the user interface - commit
                nameField.setEnabled(false);
                cardNumberField.setEnabled(false);
                monthField.setEnabled(false);
                yearField.setEnabled(false);
                cvvField.setEnabled(false);
                approveCheckBox.setEnabled(false);
                termsButton.setEnabled(false);
                doneButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // The name is sent in upper case, the month padded to two digits and the year
                // expanded to four digits, while the card number and CVV are sent only trimmed.
                submitPayment(nameOnCard.toUpperCase(), cardNumber, month, year, cvv);
            }
        });
    }
}
