/*
 * Loads the purchase tiers for the current device from the server and shows them in a
 * NumberPicker. The pay button checks the chosen tier against the balances before passing it on to
 * BuyAndActivateVC or AccountValidationVC. onCreate resets six shared lists, styles the screen
 * from preference key "5", installs the pay handler and calls requestTiers last. The reply reaches
 * tiersHandler or legacyTiersHandler, which call parseTiers to fill the lists in parallel, so one
 * picker index selects the same tier in each. The picker and pay button stay hidden until at least
 * one tier has been parsed.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;

/// <summary>Class TieredPricingVC -  Gets tiered pricing from the server and displays it</summary>

public class TieredPricingVC extends Activity {


    NumberPicker tierPicker;
    /**
     * Index into the SharedState tier lists. Only the picker's change listener updates it, and it
     * starts at 0 to match setValue(0) in parseTiers.
     */
    int selectedTier = 0;
    TextView numberLabel;
    ImageView tokenImage;
    ImageButton payButton;
    ProgressBar progressBar;
    TextView balanceLabel;
    TextView actionLabel;

    private  AdView adView;



    /**
     * Handles the reply on the HttpRequestTask branch of requestTiers. A what 1 body is parsed
     * only when it contains the text "Tiers", and what 2 shows the error message. Both cases hide
     * the progress bar, while any other code returns early and leaves it visible.
     */
    Handler legacyTiersHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:


                    String newBody = (String) msg.obj;
                    if (newBody.contains("Tiers")) {
                        // The cast shows a whole number, and the same value seeds
                        // SharedState.creditsLeft.
                        balanceLabel.setText("Credits in your account: " + (int) SharedState.creditsBalance);
                        SharedState.creditsLeft = (int) SharedState.creditsBalance;
                        parseTiers(newBody);
                    } else {
                        balanceLabel.setText("Unable to retrieve tiers - interent connection issue. Please go back and try again");
                    }

                    break;

                case 2:

                    balanceLabel.setText("Unable to retrieve tiers - interent connection issue. Please go back and try again");
                    break;

                default:
                    return;
            }
            progressBar .setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Same dispatch as legacyTiersHandler, used on the HttpsRequestTask branch, so the two must be
     * changed together.
     */
    Handler tiersHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:


                    String newBody = (String) msg.obj;
                    if (newBody.contains("Tiers")) {
                        balanceLabel.setText("Credits in your account: " + (int) SharedState.creditsBalance);
                        SharedState.creditsLeft = (int) SharedState.creditsBalance;
                        parseTiers(newBody);
                    } else {
                        balanceLabel.setText("Unable to retrieve tiers - interent connection issue. Please go back and try again");
                    }

                    break;

                case 2:

                    balanceLabel.setText("Unable to retrieve tiers - interent connection issue. Please go back and try again");
                    break;

                default:
                    return;
            }
            progressBar .setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The query carries func=getTiers, preference keys "3" and "4" and the KeyGenerator
     * parameters; no OS string is added here.
     */
    void requestTiers(){
        String url="www.service.example/services/MoreServices.aspx?func=getTiers&phone=" + PrefsStore.getStringValue("3",getApplicationContext()) +
                "&device=" + PrefsStore.getStringValue("4",getApplicationContext());
        url += KeyGenerator.buildQueryString(getApplicationContext());

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            HttpsRequestTask httpingTask = new HttpsRequestTask(tiersHandler);
            url = "https://" + url;

            httpingTask.fetchText(url);
        }
        else {
            HttpRequestTask httpingTask = new HttpRequestTask(legacyTiersHandler);
            url = "https://" + url;
            httpingTask.fetchText(url);
        }


    }

    /**
     * Reads the "Tiers" array of the reply object. Every field of an entry is URL-decoded before
     * use, so "%20" or "+" in a description becomes a space. Each tier appends one element to each
     * of the six shared lists, so the lists grow together.
     */
    void parseTiers(String json){

        Log.i("parseJSON",json);
        // Counts the tiers appended in this call. Because onCreate starts the lists empty, it
        // equals tierLabels.size(), and it sets the picker's upper bound.
        int index = 0;
        try {
            org.json.JSONObject responseObj = new org.json.JSONObject(json);

            org.json.JSONArray tiers = responseObj.getJSONArray("Tiers");



            for (int i = 0; i < tiers.length(); i++) {
                org.json.JSONObject currentObj = tiers.getJSONObject(i);

                String tiername = URLDecoder.decode(currentObj.getString("DESCRIP"), "UTF-8");
                String seconds = URLDecoder.decode(currentObj.getString("SECONDS"), "UTF-8");
                String credits = URLDecoder.decode(currentObj.getString("CREDITS"), "UTF-8");
                String fee = URLDecoder.decode(currentObj.getString("FEE"), "UTF-8");
                String feeType = URLDecoder.decode(currentObj.getString("FEECREDIT"), "UTF-8");

                String nicePrice;
                // Label examples: DESCRIP "1 Hour" with CREDITS "1" gives "1 Hour for 1 CREDIT",
                // and with "3" gives "1 Hour for 3 CREDITS". Any other FEECREDIT value gives "1
                // Hour for $" followed by FEE, for example "1 Hour for $2.50".
                if (feeType.equals("CREDIT")){
                    if (Integer.parseInt(credits) == 1){
                        nicePrice = tiername + " for " + credits + " CREDIT";
                    }
                    else{
                        nicePrice = tiername + " for " + credits + " CREDITS";
                    }
                }
                else{
                    nicePrice = tiername + " for $" + fee;

                    // A single non-credit tier is enough to hide the balance label for the whole
                    // list.
                    balanceLabel.setVisibility(View.INVISIBLE);
                }

                SharedState.tierDescriptions.add(tiername);
                SharedState.tierLabels.add(nicePrice);
                SharedState.tierSeconds.add(seconds);
                SharedState.tierCredits.add(credits);
                SharedState.tierFeeTypes.add(feeType);
                SharedState.tierFees.add(fee);

                // Overwritten for every entry, so after the loop it holds the last tier's fee
                // type; the pay button sets it again from the chosen tier.
                SharedState.tierFeeType = feeType;
                index ++;
            }
        }
        catch (JSONException je) {
            // A bad entry stops the loop but keeps the tiers appended before it, and those are
            // still shown below; the error is only logged.
            Log.i( "JSONException: "  , je.getMessage());
        }


        catch (UnsupportedEncodingException uae) {
            Log.i( "UnsupportedEE: "  , uae.getMessage());
        }



        // When nothing was parsed, the picker and pay button stay hidden and only the message is
        // shown.
        if (SharedState.tierLabels.size() > 0) {


            // The displayed values are cleared before the range changes, so the new range never
            // has to agree with the three placeholder labels from onCreate. The new labels are set
            // once min, max and value are in place; for three tiers the range becomes 0 to 2,
            // matching three labels.
            tierPicker.setDisplayedValues( null );
            tierPicker.setMinValue( 0 );
            tierPicker.setMaxValue( (SharedState.tierLabels.toArray().length - 1) );
            tierPicker.setValue(0);
            tierPicker.setDisplayedValues( SharedState.tierLabels.toArray(new String[0]) );
            tierPicker.setMaxValue((index-1));


            tierPicker.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.VISIBLE);

        } else {
            balanceLabel.setText("No Tiers Exist");
        }




    }

    /**
     * Back goes to the device scan screen rather than the previous one, and closes the shared GATT
     * connection first when a session exists.
     */
    @Override
    public void onBackPressed () {


        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        Intent intent = new Intent(getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();

    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiered_pricing_vc);


        // The completion listener is empty, and the banner request below is issued straight away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView=(AdView)findViewById(R.id.adView);
        AdRequest adRequest= new AdRequest.Builder().build();
        adView.loadAd(adRequest);




        // Make new lists for the tier data
        SharedState.tierLabels = new ArrayList<String>();
        // Fresh lists on every start, so tiers from an earlier visit do not pile up when
        // parseTiers appends. All six must be reset together to keep their indexes aligned.
        SharedState.tierDescriptions = new ArrayList<String>();
        SharedState.tierSeconds = new ArrayList<String>();
        SharedState.tierCredits = new ArrayList<String>();
        SharedState.tierFeeTypes = new ArrayList<String>();
        SharedState.tierFees = new ArrayList<String>();


        // Get vc references
        tokenImage=(ImageView) findViewById(R.id.imgTop);
        numberLabel = (TextView) findViewById(R.id.lblNumber);
        numberLabel.setText(PrefsStore.getStringValue("4",getApplicationContext()));
        // In this layout the pay button has the btnExit id.
        payButton = (ImageButton) findViewById(R.id.btnExit);
        actionLabel=(TextView) findViewById(R.id.lblActionText);

        balanceLabel = (TextView) findViewById(R.id.lblBalance);
        progressBar = (ProgressBar) findViewById(R.id.pb);




        tierPicker = (NumberPicker) findViewById(R.id.tier_picker);
        tierPicker.setVisibility(View.INVISIBLE);
        // Blocks focus on the picker's inner text field, so a value is chosen by scrolling rather
        // than by typing.
        tierPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Placeholder range and labels while the picker is hidden; parseTiers replaces both.
        tierPicker.setMinValue(0);
        tierPicker.setMaxValue(2);
        tierPicker.setDisplayedValues(new String[] { "Test 1", "Test 2", "Test 3" });
        tierPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                selectedTier=newVal;
            }});


        // Preference key "5" picks one colour set for the device image, the number text and the
        // pay button. Any value not listed falls back to the blue set.
        String accountColor = PrefsStore.getStringValue("5",getApplicationContext());
        int payButtonId;
        int tokenId;
        String hexColor;
        switch(accountColor){
            case "AMBER":
                hexColor = "#ffc107";
                payButtonId = R.drawable.pay_amber;
                tokenId = R.drawable.amber_token;
                break;
            case "PURPLE":
                hexColor = "#673ab7";
                payButtonId = R.drawable.pay_purple;
                tokenId = R.drawable.purple_token;
                break;
            case "BLUE":
                hexColor = "#03a9f4";
                payButtonId = R.drawable.pay_blue;
                tokenId = R.drawable.blue_token;
                break;
            case "GREEN":
                hexColor = "#4caf50";
                payButtonId = R.drawable.pay_green;
                tokenId = R.drawable.green_token;
                break;
            case "RED":
                hexColor = "#f44336";
                payButtonId = R.drawable.pay_red;
                tokenId = R.drawable.red_token;
                break;
            default:
                hexColor = "#03a9f4";
                payButtonId = R.drawable.pay_blue;
                tokenId = R.drawable.blue_token;
                break;
        }
        tokenImage.setImageResource(tokenId);
        numberLabel.setTextColor(Color.parseColor(hexColor));
        payButton.setBackgroundResource(payButtonId);
        payButton.setVisibility(View.INVISIBLE);
        // An empty SharedState.actionText falls back to "PAY".
        actionLabel.setText(SharedState.actionText.equals("") ? "PAY":SharedState.actionText);



        // Copies the tier at selectedTier into SharedState and routes on its fee type. Every path
        // that goes on writes a charge text under key "7", clears key "8" and opens
        // BuyAndActivateVC.
        payButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {

                SharedState.tierFeeType = SharedState.tierFeeTypes.get(selectedTier);

                if (SharedState.tierFeeType.equals("CREDIT")) {
                    SharedState.selectedDescription = SharedState.tierDescriptions.get(selectedTier);
                    SharedState.selectedSeconds = Integer.parseInt(SharedState.tierSeconds.get(selectedTier));
                    SharedState.selectedCredits = Integer.parseInt(SharedState.tierCredits.get(selectedTier));

                    // A credit tier that the credit balance covers is charged in credits.
                    // Otherwise its cost is converted with creditRatio and compared with the
                    // number stored under key "22". For example, 5 credits at a ratio of 0.5 cost
                    // 2.5, which is refused when key "22" holds "2" and accepted when it holds
                    // "3".
                    if (SharedState.selectedCredits > SharedState.creditsBalance) {




                        if (SharedState.selectedCredits * SharedState.creditRatio > Double.parseDouble(PrefsStore.getStringValue("22", getApplicationContext()))) {

                            Toast.makeText(getApplicationContext(), "You do not have enough in your exchange balance to purchase this selection.", Toast.LENGTH_SHORT).show();
                            return;
                        } else {

                            // Disabling the button stops further taps while the next screen
                            // starts.
                            payButton.setEnabled(false);


                            // The converted amount becomes the fee, for example "2.5", and
                            // tierFeeType is cleared so that it no longer reads "CREDIT".
                            SharedState.selectedFee = String.valueOf(SharedState.selectedCredits * SharedState.creditRatio);
                            PrefsStore.putStringValue("7", "Charge " + SharedState.currencySymbol + SharedState.selectedFee, getApplicationContext());
                            SharedState.tierFeeType="";
                        }
                    }
                    else{
                        payButton.setEnabled(false);


                        PrefsStore.putStringValue("7", "Charge " + SharedState.selectedCredits + " credits", getApplicationContext());
                    }

                    PrefsStore.putStringValue("8","",getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();

                }
                else{
                    SharedState.selectedDescription = SharedState.tierDescriptions.get(selectedTier);
                    SharedState.selectedSeconds = Integer.parseInt(SharedState.tierSeconds.get(selectedTier));
                    SharedState.selectedFee = SharedState.tierFees.get(selectedTier);
                    // When nothing is stored under key "14", the user is sent to
                    // AccountValidationVC first and no charge text is written.
                    if (PrefsStore.getStringValue("14",getApplicationContext()).equals("")){
                        Intent intent = new Intent(getApplicationContext(), AccountValidationVC.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        return;
                    }

                    // An empty fee counts as 0. The purchase is refused only when both conditions
                    // hold: the fee exceeds the number under key "22", and SharedState.creditFee
                    // exceeds the credit balance. For example, a fee of 4 against "3" still passes
                    // when creditFee is 10 and the balance is 20.
                    if(Double.parseDouble("".equals(SharedState.selectedFee) ? "0" : SharedState.selectedFee) > Double.parseDouble(PrefsStore.getStringValue("22", getApplicationContext())) && SharedState.creditFee > SharedState.creditsBalance) {

                        Toast.makeText(getApplicationContext(), "You do not have enough to purchase this selection.", Toast.LENGTH_SHORT).show();

                        return;

                    }
                    PrefsStore.putStringValue("7", "Charge $" + SharedState.selectedFee, getApplicationContext());

                    PrefsStore.putStringValue("8","",getApplicationContext());

                    Intent intent = new Intent(getApplicationContext(), BuyAndActivateVC.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();


                }
            }
        });



        // A device icon, when present, replaces the colour-set image chosen above.
        if(SharedState.deviceIcon!=null) {
            tokenImage.setBackground(null);

            tokenImage.setImageBitmap(SharedState.deviceIcon);

        }


        // Sent last, once the lists, views and picker are ready for the handlers to fill.
        requestTiers();

    }

}
