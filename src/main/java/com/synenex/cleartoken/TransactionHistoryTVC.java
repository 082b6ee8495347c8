/*
 * Requests the transaction history for the phone number stored under key "3" and lists one line of
 * text per transaction. onCreate binds the views and attaches an adapter over the empty
 * transactionRows, then loadTransactions sends the request. The request's Handler gets the outcome
 * as a Message: a reply containing "Transactions" goes to parseTransactions, which appends rows
 * and re-attaches an adapter. The two handlers have the same logic; which one is used depends only
 * on the SDK level.
 */
package com.synenex.cleartoken;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryTVC extends AppCompatActivity{

    ProgressBar progressBar;
    TextView messageLabel;
    SimpleAdapter adapter;
    ListView transactionList;
    List<HashMap<String, String>> transactionRows;

    /**
     * Row binding: the map key "s" is shown in textViewTransactions, so every row map must store
     * its text under "s".
     */
    String rowKeys[] = { "s" };
    int rowViewIds[] = { R.id.textViewTransactions };

    void loadTransactions(){

        final String phone = PrefsStore.getStringValue("3", getApplicationContext());
        // Appended to the query exactly as returned, directly after the phone value.
        final String authString = KeyGenerator.buildQueryString(getApplicationContext());

        final String url = "www.acmepay.example/services/MoreServices.aspx?func=transactionHistory&phone=" + phone + authString;

        // Lollipop and later use HttpsRequestTask with httpsHandler, older versions
        // HttpRequestTask with httpHandler; both are given the same https address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask task = new HttpsRequestTask(httpsHandler);
            task.fetchText("https://" + url);
        }else{
            HttpRequestTask task = new HttpRequestTask(httpHandler);
            task.fetchText("https://" + url);
        }

    }

    /**
     * Each field is URL-decoded as UTF-8 and trimmed, then joined into one line that starts with
     * the date.
     */
    void parseTransactions(String txt){
        Log.i("parseJSON", txt);

        try {
            JSONObject result = new JSONObject(txt);
            JSONArray transactionArray = result.getJSONArray("Transactions");

            for (int i = 0; i < transactionArray.length(); i++) {
                JSONObject trans = transactionArray.getJSONObject(i);

                String date = URLDecoder.decode(trans.getString("DT"), "UTF-8").trim();
                String device = URLDecoder.decode(trans.getString("DEVICE_ID"), "UTF-8").trim();
                String added = URLDecoder.decode(trans.getString("ADDED"), "UTF-8").trim();
                String removed = URLDecoder.decode(trans.getString("REMOVED"), "UTF-8").trim();
                String fee = URLDecoder.decode(trans.getString("Fee"), "UTF-8").trim();
                String newRow = "";


                // For example, device "D1" with added "0" and removed "3" builds ", D1, Credits
                // used: 3".
                if(!device.equals("")) {
                    newRow = ", " + device;
                }

                // An assignment, not an append, so a non-zero added amount drops the device text
                // set above.
                if(!added.equals("0")){
                    newRow = ", Credits added: +" + added;
                }

                // With no device and a non-zero removed amount, this line also replaces any
                // earlier text, giving for example ", Credits removed: -3".
                if(!removed.equals("0") && device.equals("")){
                    newRow = ", Credits removed: -" + removed;
                }else if(!removed.equals("0")){
                    newRow += ", Credits used: " + removed;
                }


                // The fee is shown only when no credits moved, for example "date, D1, 0.50".
                if(added.equals("0") && removed.equals("0")){
                    newRow += ", " + fee;
                }

                newRow = date + newRow;

                HashMap<String, String> datumForRow = new HashMap<String, String>();
                datumForRow.put("s", newRow);
                transactionRows.add(datumForRow);
            }
        } catch (JSONException e) {
            Log.i("JSONException: ", e.getMessage());
            Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
        } catch (UnsupportedEncodingException e){
            Log.i("UnsupportedEE: ", e.getMessage());
        }

        // Runs after either outcome, so the list always shows whatever rows were collected.
        adapter = new SimpleAdapter(getApplicationContext(), transactionRows, R.layout.row_transactions, rowKeys, rowViewIds);
        transactionList.setAdapter(adapter);
    }

    Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what of 1 carries the reply text in obj; a what of 2 means the request failed.
            switch (msg.what) {
                case 1:
                    String result = (String)msg.obj;

                    // A reply without "Transactions" is not parsed; the user sees a toast instead.
                    if(result.contains("Transactions")){
                        parseTransactions(result);
                    }else{
                        Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    }

                    messageLabel.setText("Transaction History");
                    progressBar.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    // On failure the spinner is hidden but the message label keeps its layout
                    // text.
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    Handler httpsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = (String)msg.obj;

                    if(result.contains("Transactions")){
                        parseTransactions(result);
                    }else{
                        Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    }

                    messageLabel.setText("Transaction History");
                    progressBar.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve accounts - internet connection issue.", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history_tvc);

        progressBar = (ProgressBar) findViewById(R.id.spinner);
        messageLabel = (TextView) findViewById(R.id.lblMessage);
        transactionList = (ListView) findViewById(R.id.lvTransactions);

        // Created before the first adapter; parseTransactions appends to this same list.
        transactionRows = new ArrayList<HashMap<String, String>>();

        adapter = new SimpleAdapter(getApplicationContext(), transactionRows, R.layout.row_transactions, rowKeys, rowViewIds);
        transactionList.setAdapter(adapter);

        loadTransactions();
    }

}
