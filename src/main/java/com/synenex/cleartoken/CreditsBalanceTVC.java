/*
 * Requests the account balances for the phone number stored under key "3" and fills a list with
 * one row per account. The user can open a page for a tapped account or remove a stored billing
 * token. loadBalances chooses HttpsRequestTask or HttpRequestTask by API level, each paired with
 * its own handler. Both balance handlers feed parseAccounts, which appends OwnerUrlEntry rows to
 * the accounts list and rebinds the adapter. A reply row whose owner is "SAVED REFNUM" makes the
 * Remove button visible, and a confirmed removal request closes the screen whether it succeeds or
 * fails.
 */
package com.synenex.cleartoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * displays a table view containing the user's account balances
 * tapping an account allows the user to purchase more credits
 */
public class CreditsBalanceTVC extends AppCompatActivity {

    ListView accountList;
    TextView messageLabel;
    OwnerUrlAdapter adapter;
    /**
     * This is the one backing list for every adapter built in this class. parseAccounts appends to
     * it and never clears it.
     */
    ArrayList<OwnerUrlEntry> accounts;
    ProgressBar progressBar;
    Button removeButton;

    /**
     * Starts the request and returns at once. The reply is handled later by one of the two balance
     * handlers, chosen by the same API-level test that the removal request uses.
     */
    void loadBalances() {

        String postUrl, urlRequest;

        // Holds the host, path and query without a scheme; each branch below adds the scheme
        // before fetching.
        postUrl = "www.balance-service.example/services/MoreServices.aspx?func=getBalances&phone=" +
                PrefsStore.getStringValue("3", getApplicationContext()) + // our registered phone number
                KeyGenerator.buildQueryString(getApplicationContext());

        // if we can use https, do so, otherwise default to less secure http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // make a network request to fetch the balances
            HttpsRequestTask requestTask = new HttpsRequestTask(httpsBalanceHandler);
            urlRequest = "https://" + postUrl;
            requestTask.fetchText(urlRequest);
        }
        else {
            // make a network request to fetch the balances
            HttpRequestTask requestTask = new HttpRequestTask(httpBalanceHandler);
            urlRequest = "https://" + postUrl;
            requestTask.fetchText(urlRequest);
        }
    }

    // the event handler receives the JSON balance results from the HTTP server
    Handler httpBalanceHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String jsonString = (String) message.obj;
                    if (jsonString.contains("Accounts")) {
                        parseAccounts(jsonString);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    }

                    // Runs after either the parse or the toast, so the header is set and the
                    // spinner hidden whichever way a delivered reply went.
                    messageLabel.setText("BALANCES for " + PrefsStore.getStringValue("3", getApplicationContext())); //!!!: refactor magic key

                    // remove the progress circle
                    progressBar.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    };

    // the event handler receives the JSON balance results from the HTTPS server
    Handler httpsBalanceHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String jsonString = (String) message.obj;
                    if (jsonString.contains("Accounts")) {
                        parseAccounts(jsonString);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    }

                    messageLabel.setText("BALANCES for " + PrefsStore.getStringValue("3", getApplicationContext())); //!!!: refactor magic key

                    // remove the progress circle
                    progressBar.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Both remove handlers close the screen on what == 1 and on what == 2 alike, so either outcome
     * returns the user to the previous screen; other codes are ignored.
     */
    Handler httpRemoveHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    finish();
                    break;

                case 2:
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    Handler httpsRemoveHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    finish();
                    break;

                case 2:
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    // parses the returned JSON list of account URL's and calculated balances
    void parseAccounts(String jsonString) {

        // Expects an object with an "Accounts" array. Every item carries OwnerID, and every item
        // except the saved-refnum marker also carries Credits and URL. The strings are URL-decoded
        // as UTF-8. removeButton has to be assigned before this method runs, because the marker
        // row uses it.
        Log.i("parseJSON", jsonString);

        try {
            // parse the JSON string we received from the server into a JSON object
            JSONObject jObject = new JSONObject(jsonString);
            JSONArray jArray = jObject.getJSONArray("Accounts");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject boughtCredits = jArray.getJSONObject(i);
                String ownerId = URLDecoder.decode(boughtCredits.getString("OwnerID"), "UTF-8");
                // The marker row is skipped before Credits and URL are read, so it needs neither
                // field.
                if (ownerId.equals("SAVED REFNUM")) {
                    // display the Remove button because we should have found a saved refnum for the card service url
                    removeButton.setVisibility(View.VISIBLE);
                    continue;
                }
                int balance = boughtCredits.getInt("Credits");
                String accountUrl = URLDecoder.decode(boughtCredits.getString("URL"), "UTF-8");

                // Converts the credit value to dollars. For example, Credits 1234 gives 12.34, and
                // the row shows the owner id followed by " $12.34". The row's URL is replaced with
                // a fixed host that the item-click listener recognizes.
                if (ownerId.equals("CLEAR TOKEN EXCHANGE")) {
                    // convert the balance (expressed in cents from the server) to a dollar value
                    double cents = balance;
                    double dollars = cents / 100.0;

                    // now create a sanitized version just for the list to display
                    String ownerIdSanitized = ownerId.trim();
                    String loginData = ownerIdSanitized + " $" + String.format("%.2f", dollars);
                    OwnerUrlEntry entry = new OwnerUrlEntry(loginData, "www.FundsDesk.example"); //!!!EXTERNSTR
                    accounts.add(entry);
                } else {
                    // build the display data using the owner id and the balance
                    String ownerIdSanitized = ownerId.trim();
                    // Other owners show the whole number: Credits 50 gives the owner id followed
                    // by " 50 credits", and the row keeps its decoded URL.
                    String loginData = ownerIdSanitized + " " + balance + " credits";
                    OwnerUrlEntry entry = new OwnerUrlEntry(loginData, accountUrl);
                    accounts.add(entry);
                }

            }

        } catch (JSONException e) {
            // A parse error stops the loop, but rows added before it stay in the list and are
            // still shown below.
            Log.i("JSONException: ", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.i("UnsupportedEE: ", e.getMessage());
        }

        // now build a list view containing the accounts and balances
        adapter = new OwnerUrlAdapter(this, accounts);
        accountList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_balance_tvc);

        // allocate references to the xml controls
        progressBar = (ProgressBar) findViewById(R.id.spinner);
        messageLabel = (TextView) findViewById(R.id.lblMessage);
        accountList = (ListView)findViewById(R.id.lvCredits);

        // initialize the account list
        accounts = new ArrayList<>();

        // associate the adapter with the available account list view
        adapter = new OwnerUrlAdapter(this, accounts);
        accountList.setAdapter(adapter);

        // request the balances from the server
        loadBalances();

        // allocate a reference to the remove button
        removeButton = (Button)findViewById(R.id.buttonRemove);
        removeButton.setVisibility(View.INVISIBLE); // !!!: may later make visible if we find a saved refnum

        // Only choosing Yes sends the removal request; choosing No leaves everything as it is.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // must confirm that the user wants to remove the stored refnum for this merchant
                new AlertDialog.Builder(CreditsBalanceTVC.this)
                        .setTitle("Confirm Action")
                        .setMessage("Remove your stored billing token?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                // send a query to the server to remove the stored billing information
                                String postUrl, requestUrl;
                                // Uses the same URL shape as loadBalances with a different func
                                // value. The reply goes to a remove handler, which finishes this
                                // screen.
                                postUrl = "www.balance-service.example/services/MoreServices.aspx?func=removeStoredBilling&phone=" +
                                        PrefsStore.getStringValue("3", getApplicationContext()) + // our registered phone number
                                        KeyGenerator.buildQueryString(getApplicationContext());

                                // if we can use https, do so, otherwise default to less secure http
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // make a network request to remove the stored billing token
                                    HttpsRequestTask requestTask = new HttpsRequestTask(httpsRemoveHandler);
                                    requestUrl = "https://" + postUrl;
                                    requestTask.fetchText(requestUrl);
                                }
                                else {
                                    // make a network request to remove the stored billing token
                                    HttpRequestTask requestTask = new HttpRequestTask(httpRemoveHandler);
                                    requestUrl = "https://" + postUrl;
                                    requestTask.fetchText(requestUrl);
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface ignoredDialog, int ignoredWhich) {
                                // nothing needs to happen if the user tapped No
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // respond to list item taps
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check for invalid URL
                if (accounts.get(position).url.trim().equals("")) {
                    return;
                }
                // open a url in the default browser to allow the user to buy more credits
                Uri webpage;
                Intent intent;

                String url = accounts.get(position).url.trim();
                // A case-insensitive substring test. Exchange rows are built with the fixed host
                // in parseAccounts, so they always take this branch and open a fixed funding page.
                if (url.toLowerCase().contains("fundsdesk")) {
                    webpage = Uri.parse("https://www.fundsdesk.example/AddFunds/FundingMethod.aspx"); //!!!EXTERNSTR - bring up url to modify DS funds
                    intent = new Intent(Intent.ACTION_VIEW, webpage);
                } else {
                    webpage = Uri.parse("https://" + accounts.get(position).url);
                    intent = new Intent(Intent.ACTION_VIEW, webpage);
                }

                startActivity(intent);
                // This screen finishes right after handing the URL to the browser.
                finish();
            }
        });
    }
}
