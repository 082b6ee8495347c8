/*
 * Shows a payment screen that fetches the available balance on start and lets the user enter an
 * amount no larger than it. It then stores that amount and moves on to whichever screen
 * ScreenRouter picks. onCreate themes the views from a stored colour name, hides the input and pay
 * button, and calls requestBalance. The reply arrives as a Message on balanceHandler or
 * balanceFallbackHandler, and handleBalanceResult then reveals the controls. availableBalance is
 * shared between that reply and the pay button's check, so it stays 0.0 until a reply has been
 * handled.
 */
package com.synenex.cleartoken;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ExchangePrototype extends AppCompatActivity {
    ImageView topImage;
    TextView priceLabel, actionLabel, balanceLabel;
    EditText amountInput;
    ImageButton exitButton;
    /**
     * Balance in currency units, converted from the cent count in the balance reply. amount holds
     * the last parsed entry and is a field so that handlePurchaseResult can store it later.
     */
    double availableBalance = 0.0, amount = 0.0;
    Handler balanceHandler, balanceFallbackHandler;

    /**
     * Creates the Message handlers at construction time, so balanceHandler and
     * balanceFallbackHandler already exist when onCreate calls requestBalance. Every handler here
     * treats what 1 as a reply whose text is in obj and what 2 as a failure.
     */
    public ExchangePrototype() {
        // Purchase result handlers; not attached to any request
        new Handler() {
            @Override
            public void handleMessage(Message msgFromChildThread) {
                switch (msgFromChildThread.what) {
                    case 1:
                        handlePurchaseResult((String) msgFromChildThread.obj);
                        break;
                    case 2:
                        showTransactionFailed();
                        break;
                }
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msgFromChildThread) {
                switch (msgFromChildThread.what) {
                    case 1:
                        handlePurchaseResult((String) msgFromChildThread.obj);
                        break;
                    case 2:
                        showTransactionFailed();
                        break;
                }
            }
        };
        // what 1 carries the balance reply text in obj. what 2 is the failure case and replaces
        // this screen with the connectivity screen.
        balanceHandler = new Handler() {
            @Override
            public void handleMessage(Message msgFromChildThread) {
                switch (msgFromChildThread.what) {
                    case 1:
                        handleBalanceResult((String) msgFromChildThread.obj);
                        break;
                    case 2:
                        openInternetIssue();
                        break;
                }
            }
        };
        // Same routing as balanceHandler; requestBalance pairs this one with HttpRequestTask on
        // API levels below 21.
        balanceFallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msgFromChildThread) {
                switch (msgFromChildThread.what) {
                    case 1:
                        handleBalanceResult((String) msgFromChildThread.obj);
                        break;
                    case 2:
                        openInternetIssue();
                        break;
                }
            }
        };
    }

    /**
     * Builds the balance query from the value stored under key "3" plus the parameters
     * KeyGenerator appends, and sends it asynchronously. The result never comes back as a return
     * value, only through one of the two balance handlers.
     */
    private void requestBalance() {
        String phone = PrefsStore.getStringValue("3", getApplicationContext());
        String queryUrl = "www.payments.example/services/MoreServices.aspx?" +
                "func=exchangebalance" +
                "&phone=" + phone +
                KeyGenerator.buildQueryString(getApplicationContext());
        // Both branches request the same https URL. Only the request class and its handler change
        // with the API level, split at 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new HttpsRequestTask(balanceHandler).fetchText("https://" + queryUrl);
        else
            new HttpRequestTask(balanceFallbackHandler).fetchText("https://" + queryUrl);
    }

    /**
     * Replaces this activity with the connectivity screen without a transition animation. finish()
     * removes it from the back stack, so pressing back does not return here.
     */
    void openInternetIssue() {
        Intent intent = new Intent(getApplicationContext(), InternetIssueVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Shows the failure alert and makes the pay button visible again so the user can retry. The
     * dialog's button only moves focus back to the amount field.
     */
    void showTransactionFailed() {
        new android.app.AlertDialog.Builder(ExchangePrototype.this)
                .setTitle("Transaction Failed")
                .setMessage("The transaction failed. Please try again.")
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        amountInput.requestFocus();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        exitButton.setVisibility(View.VISIBLE);
    }

    /**
     * A reply counts as success only if it is not exactly "FAIL" and contains "4020": "OK 4020"
     * succeeds, while "OK" or "FAIL" shows the failure dialog. On success the amount is stored as
     * two decimals in Locale.US form under key "20", "$0.00" goes under key "21", and
     * BuyAndActivateVC opens in place of this screen.
     */
    void handlePurchaseResult(String response) {
        if (response.equals("FAIL") == false) {
            if (response.contains("4020") == true) {
                String amountStr = String.format(Locale.US, "%.2f", amount);
                PrefsStore.putStringValue("20", amountStr, getApplicationContext());
                PrefsStore.putStringValue("21", "$0.00", getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            } else showTransactionFailed();
        } else showTransactionFailed();
    }

    /**
     * A reply equal to "FAIL" or containing "UNKNOWN" leaves for the connectivity screen. Any
     * other reply is parsed as a count of cents, so "1250" becomes 12.5 and is shown as 12.50.
     */
    void handleBalanceResult(String response) {
        if (response.equals("FAIL") == true ||
                response.contains("UNKNOWN") == true) openInternetIssue();
        else {
            availableBalance = Double.parseDouble(response) / 100;
            exitButton.setVisibility(View.VISIBLE);
            amountInput.setVisibility(View.VISIBLE);
            // The label and the value stored under key "22" use the device's default locale,
            // unlike the Locale.US form of the pay amount. ExchangeTipVC reads key "22" back
            // through ResponseParser.parseLocalAmount.
            balanceLabel.setText("Available balance: $" + String.format("%.2f", availableBalance));
            String balStr = String.format("%.2f", availableBalance);
            PrefsStore.putStringValue("22", balStr, getApplicationContext());
        }
    }

    /**
     * Binds the views and theme first and requests the balance last. That order ensures every view
     * the balance handlers touch is already bound when a reply can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_prototype);
        topImage = (ImageView) findViewById(R.id.imgTop);
        priceLabel = (TextView) findViewById(R.id.lblPrice);
        balanceLabel = (TextView) findViewById(R.id.textViewBalance);
        String priceStr = PrefsStore.getStringValue("4", getApplicationContext());
        priceLabel.setText(priceStr);
        amountInput = (EditText) findViewById(R.id.editTextAmount);
        exitButton = (ImageButton) findViewById(R.id.btnExit);
        actionLabel = (TextView) findViewById(R.id.lblActionText);
        // The input and pay button stay hidden until handleBalanceResult shows them, so no amount
        // can be submitted against the initial zero balance.
        exitButton.setVisibility(View.INVISIBLE);
        amountInput.setVisibility(View.INVISIBLE);
        amountInput.requestFocus();
        // Blue is the default and stays in effect for any stored colour name the switch does not
        // list.
        int payImageId = R.drawable.pay_blue;
        int topImageId = R.drawable.blue_token;
        String color = "#03a9f4";
        switch (PrefsStore.getStringValue("5", getApplicationContext())) {
            case "AMBER":
                payImageId = R.drawable.pay_amber;
                topImageId = R.drawable.amber_token;
                color = "#ffc107";
                break;
            case "PURPLE":
                payImageId = R.drawable.pay_purple;
                topImageId = R.drawable.purple_token;
                color = "#673ab7";
                break;
            case "BLUE":
                payImageId = R.drawable.pay_blue;
                topImageId = R.drawable.blue_token;
                color = "#03a9f4";
                break;
            case "GREEN":
                payImageId = R.drawable.pay_green;
                topImageId = R.drawable.green_token;
                color = "#4caf50";
                break;
            case "RED":
                payImageId = R.drawable.pay_red;
                topImageId = R.drawable.red_token;
                color = "#f44336";
                break;
        }
        topImage.setImageResource(topImageId);
        priceLabel.setTextColor(Color.parseColor(color));
        balanceLabel.setTextColor(Color.parseColor(color));
        amountInput.setTextColor(Color.parseColor(color));
        // An empty SharedState.actionText falls back to the label "PAY".
        if (SharedState.actionText.equals("") == true) {
            actionLabel.setText("PAY");
        } else actionLabel.setText(SharedState.actionText);
        exitButton.setBackgroundResource(payImageId);
        // Checks run in order: text that does not parse shows Invalid Amount, an amount above
        // availableBalance shows Too Much, and only then is the amount stored and the next screen
        // started. With a balance of 12.50, "12.5" passes, "12.51" is rejected and "abc" counts as
        // invalid.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset first so a failed parse does not leave the previous entry in amount.
                amount = 0;
                try {
                    amount = Double.parseDouble(amountInput.getText().toString());
                } catch (Exception e) {
                    new android.app.AlertDialog.Builder(ExchangePrototype.this)
                            .setTitle("Invalid Amount")
                            .setMessage("Please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    amountInput.requestFocus();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                if (amount > availableBalance) {
                    new android.app.AlertDialog.Builder(ExchangePrototype.this)
                            .setTitle("Too Much")
                            .setMessage("Sorry, but you are trying to spend more than you have available. Please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    amountInput.requestFocus();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                // Locale.US keeps a dot as the decimal separator whatever the device locale. So
                // 7.5 is stored as "7.50", which ExchangeTipVC reads back with Double.parseDouble.
                String amountStr = String.format(Locale.US, "%.2f", amount);
                PrefsStore.putStringValue("20", amountStr, getApplicationContext());
                PrefsStore.putStringValue("21", "$0.00", getApplicationContext());
                // Resets the shared visit counter before handing off.
                // ScreenRouter.resolveStartScreen chooses which activity class opens next.
                SharedState.visitCount = 0;
                Intent intent = new Intent(getApplicationContext(), ScreenRouter.resolveStartScreen(getApplicationContext()));
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // A bitmap in SharedState.deviceIcon takes precedence over the themed top image. The
        // background is cleared so only that bitmap shows.
        if (SharedState.deviceIcon != null) {
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
        requestBalance();
    }

    /**
     * Back closes any GATT connection held in SharedState.clientSession and opens the device scan
     * screen rather than returning to the previous activity.
     */
    @Override
    public void onBackPressed() {
        if (SharedState.clientSession != null) SharedState.clientSession.disconnectGatt();
        Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
