/*
 * Runs one purchase-and-activate exchange with a connected token device, then shows a follow-up
 * ad. onCreate reads shared state, registers four local broadcast receivers, and either requests a
 * token at once or connects first; a "ConnectSuccess" broadcast leads back to requestToken. The
 * server's reply arrives on a Handler. handleServerResponse then either leaves for another screen
 * or writes the key to the device, and a "WriteSuccess" broadcast (or, for type "X", a delayed
 * runnable) ends in finishTransaction. finishTransaction fetches ad details, and that reply feeds
 * loadAd. SharedState fields and PrefsStore keys are shared with other screens, and every exit
 * path disconnects and unregisters the receivers before leaving.
 */
package com.synenex.cleartoken;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call uses an HTTPS-based task on API 21 and above and an HTTP-based task below it,
 * so every request kind has a normal and a legacy handler.
 */
public class BuyAndActivateVC extends Activity {

    /**
     * Target opened by the buy button, stored without a scheme. It starts as preference "18" and
     * is replaced by the campaign link built in loadAd.
     */
    String buyUrl = "";
    ImageView topImage;
    TextView authorizingText;
    TextView bottomText;
    TextView priceText;
    ImageButton scanButton;
    ImageView adImage;
    ProgressBar spinner;
    Button buyButton;
    ImageButton exitButton;
    TextView exitLabel;
    TextView closingMessageText;
    private AdView adView;

    /**
     * Counts "ConnectFailed" broadcasts for this activity instance and is never reset, so it only
     * grows.
     */
    private int disconnectCount = 0;

    // Request handlers: what == 1 carries the result, what == 2 signals a failed request
    @SuppressLint("HandlerLeak")
    Handler tokenHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    handleServerResponse(response);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Receives the ad-info reply on API 21 and above; a successful reply is parsed by loadAd.
     */
    @SuppressLint("HandlerLeak")
    Handler adInfoHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    loadAd(response);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Receives the ad-info reply from the HTTP-based task used below API 21, with the same
     * handling as adInfoHandler.
     */
    @SuppressLint("HandlerLeak")
    Handler legacyAdInfoHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    loadAd(response);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Receives the downloaded ad image; the Bitmap in msg.obj is shown directly in adImage.
     */
    @SuppressLint("HandlerLeak")
    Handler imageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bmp = (Bitmap) msg.obj;
                    adImage.setImageBitmap(bmp);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler legacyImageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bmp = (Bitmap) msg.obj;
                    adImage.setImageBitmap(bmp);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Used below API 21; it routes the reply through handleServerResponse exactly like
     * tokenHandler, so token handling is the same on every API level.
     */
    @SuppressLint("HandlerLeak")
    Handler legacyTokenHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    handleServerResponse(response);
                    break;
                case 2:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * Parses the ad-info reply and fills the closing screen with the ad. It does nothing when
     * preference flag "26" is set or the "Ad" field is empty. A missing required key raises
     * JSONException, which is only logged, so adLoaded stays false and the buy button keeps its
     * earlier behaviour.
     */
    private void loadAd(String response)
    {
        String jsonString = response;
        String displayImage = "";
        String topText = "";
        String bottomText = "";
        String urlDisplay = "";
        String campaignID = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            if (PrefsStore.getBooleanValue("26", getApplicationContext()))
            {
                return;
            }

            displayImage = jsonObj.getString("Ad");
            if (displayImage.equals(""))
            {
                return;
            }

            // The "Ad" value is a JSON array held as text; stripping the outer brackets lets it be
            // parsed as a single object, e.g. [{"TopText":"Hi"}] becomes {"TopText":"Hi"}.
            displayImage = displayImage.replace("[{", "{").replace("}]", "}");
            jsonObj = new JSONObject(displayImage);

            topText = jsonObj.getString("TopText");
            topText = topText.trim();

            bottomText = jsonObj.getString("BottomText");
            bottomText = bottomText.trim();

            displayImage = jsonObj.getString("ImageURL");
            displayImage = displayImage.trim();

            urlDisplay = jsonObj.getString("URLText");
            urlDisplay = urlDisplay.trim();

            if (jsonObj.has("CampaignID"))
            {
                campaignID = jsonObj.getString("CampaignID");
                campaignID = campaignID.trim();
            }

            // ImageURL carries no scheme, so one is prefixed here according to the API level.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HttpsRequestTask httpsRequestTask = new HttpsRequestTask(imageHandler);
                httpsRequestTask.fetchBitmap("https://" + displayImage);
            } else {
                HttpRequestTask httpRequestTask = new HttpRequestTask(legacyImageHandler);
                httpRequestTask.fetchBitmap("http://" + displayImage);
            }

            // The previous closing message moves up into authorizingText so the ad's top text can
            // take its place.
            authorizingText.setText(closingMessageText.getText());
            closingMessageText.setText(topText);

            buyButton.setText(urlDisplay);

            // The placeholders are filled from preferences "3" and "4" and the CampaignID; when
            // CampaignID is absent the id parameter is left empty.
            String campaignURL = "www.cleartokenrewards.com/r.aspx?id=[campaignid]&phone=[phone]&devid=[devid]";
            String devID = PrefsStore.getStringValue("3", getApplicationContext());
            campaignURL = campaignURL.replace("[phone]", devID);
            devID = PrefsStore.getStringValue("4", getApplicationContext());
            campaignURL = campaignURL.replace("[devid]", devID);
            campaignURL = campaignURL.replace("[campaignid]", campaignID);
            buyUrl = campaignURL;

            this.bottomText.setText(bottomText);

            buyButton.setVisibility(View.VISIBLE);

            // Read by the buy button: once this is true, devices of type P and V open buyUrl
            // instead of the refresh screens.
            adLoaded = true;
        }
        catch (JSONException e) {
            Log.i("JSONException: ", e.getMessage());
        }
    }

    /**
     * Leaves for cls after releasing the device link and the four receivers, so no later broadcast
     * reaches this finishing activity; no transition animation is played.
     */
    void openActivity(Class<?> cls) {

        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        // Unregister receivers
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectSuccessReceiver);

        Intent intent = new Intent(getApplicationContext(), cls);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
    }

    void showConnectionError()
    {
        Toast.makeText(getApplicationContext(), "Error connecting to t0ken.com", Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the server side of the exchange; device type "X" skips the server and builds its
     * payload locally.
     */
    void requestToken() {
        // Get token
        if (SharedState.deviceType.equals("X"))
        {
            SharedState.activationKey = "DAN MAN";

            // The payload is the last four characters of preference "3", then the currency symbol,
            // then preferences "20" and "21". For example, "ABCDEFGH", "$", "5" and "Z" give
            // "EFGH$5Z". Preference "3" must hold at least four characters, or substring throws.
            String localCardNumber = PrefsStore.getStringValue("3", getApplicationContext());
            String localCardNumberDisplay = localCardNumber.substring(localCardNumber.length() - 4, localCardNumber.length());
            localCardNumberDisplay += SharedState.currencySymbol + PrefsStore.getStringValue("20", getApplicationContext());

            localCardNumberDisplay += PrefsStore.getStringValue("21", getApplicationContext());

            sendTokenBytes(localCardNumberDisplay);

            // Ends the exchange after one second even if no write broadcast arrives;
            // finishTransaction cancels this timer if the write's success comes first.
            completeHandler.postDelayed(completeTransactionRunnable, 1 * 1000);

            return;
        }

        // Only do this once.
        if (SharedState.tokenRequested)
            return;

        // Set before the request goes out, so a second ConnectSuccess during the call does not
        // order a second token. handleServerResponse clears it again only on a card denial.
        SharedState.tokenRequested = true;

        // Spaces become %20 so the text fits in a query string, e.g. "ANDROID-30 CT-3.86 PH-ABC 1"
        // becomes "ANDROID-30%20CT-3.86%20PH-ABC%201".
        String oS = "ANDROID-" + Build.VERSION.SDK_INT + " CT-3.86 PH-" + Build.MODEL;
        oS = oS.replace(" ", "%20");

        String URLString = "";
        // A positive credit fee marks a credit purchase, which adds the pr, donation and
        // donationExchangeID parameters.
        if (SharedState.creditFee > 0)
        {
            URLString = "www.t0ken.com/services/?phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + "&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&increments=" + SharedState.incrementsBought + "&pr=CREDITS&donation=" + PrefsStore.getStringValue("24", getApplicationContext()) + "&donationExchangeID=" + SharedState.donationExchangeId;
        }
        else
        {
            URLString = "www.t0ken.com/services/?phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + "&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&increments=" + SharedState.incrementsBought;
        }

        // The audit counters and the key-generator parameters are appended in both cases.
        URLString += "&CoinAudit=" + SharedState.coinAudit + "&CTAudit=" + SharedState.tokenAudit + KeyGenerator.buildQueryString(getApplicationContext()) + "&os=" + oS;

        // For type "T" the URL built above is discarded and replaced by a tier purchase. Credit
        // tiers send selectedCredits, other tiers send selectedFee, and neither form carries the
        // audit or os parameters.
        if (SharedState.deviceType.equals("T"))
        {
            if (SharedState.tierFeeType.equals("CREDIT"))
            {
                String descr = SharedState.selectedDescription.replaceAll(" ", "%20");
                URLString = "www.t0ken.com/services/MoreServices.aspx?func=buyCreditTier&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + "&seconds=" + SharedState.selectedSeconds + "&credits=" + SharedState.selectedCredits + KeyGenerator.buildQueryString(getApplicationContext()) + "&descrip=" + descr;
            }
            else
            {
                String descr = SharedState.selectedDescription.replaceAll(" ", "%20");
                URLString = "www.t0ken.com/services/MoreServices.aspx?func=buyDollarTier&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + "&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) + "&seconds=" + SharedState.selectedSeconds + "&fee=" + SharedState.selectedFee + KeyGenerator.buildQueryString(getApplicationContext()) + "&descrip=" + descr;
            }
        }

        System.out.println("URLString=" + URLString);

        // Both branches request over https; only the task class and the handler that receives the
        // reply differ.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpsRequestTask = new HttpsRequestTask(tokenHandler);
            httpsRequestTask.fetchText("https://" + URLString);
        } else {
            HttpRequestTask httpRequestTask = new HttpRequestTask(legacyTokenHandler);
            httpRequestTask.fetchText("https://" + URLString);
        }
    }

    /**
     * Sends a text payload as one byte per character, keeping the low eight bits of each char, so
     * 'A' becomes 0x41. When preferences "3" and "19" hold equal strings, the write is skipped and
     * the exchange is finished at once.
     */
    void sendTokenBytes(String stringValue)
    {
        if (PrefsStore.getStringValue("3", getApplicationContext()).equals(PrefsStore.getStringValue("19", getApplicationContext())))
        {
            if (SharedState.clientSession != null) {
                SharedState.clientSession.disconnectGatt();
            }

            finishTransaction();
            return;
        }

        Log.i("Sending the token", stringValue.length() + " characters");
        byte[] toSend = new byte[stringValue.length()];
        int iter = 0;
        for (int i = 0; i < stringValue.length(); i++) {
            toSend[iter] = (byte)(stringValue.charAt(i));
            iter++;
        }

        // A device that is not ready gets no queued payload. Connecting only leads, through
        // ConnectSuccess, back to requestToken.
        if (SharedState.deviceReady) {
            SharedState.clientSession.writeValue(toSend, getApplicationContext());
        } else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
    }

    /**
     * Sends the server's key as raw bytes, two hex digits per byte, into a fixed 10-byte buffer;
     * unused bytes stay zero. For example, "40A1F" gives 0x40 and 0xA1, drops the trailing odd
     * digit, and leaves eight zero bytes. Like sendTokenBytes, it is skipped when preferences "3"
     * and "19" match.
     */
    void sendHexToken(String hex)
    {
        if (PrefsStore.getStringValue("3", getApplicationContext()).equals(PrefsStore.getStringValue("19", getApplicationContext())))
        {
            if (SharedState.clientSession != null) {
                SharedState.clientSession.disconnectGatt();
            }

            finishTransaction();
            return;
        }

        Log.i("Sending the token", hex.length() + " characters");
        byte[] toSend = new byte[10];
        int iter = 0;
        // Whole hex pairs only, and no more than the buffer holds.
        for (int i = 0; i + 1 < hex.length() && iter < toSend.length; i+=2) {
            String str = hex.substring(i, i+2);
            // A pair that is not valid hex throws NumberFormatException here.
            toSend[iter] = (byte) Integer.parseInt(str, 16);
            iter++;
        }

        if (SharedState.deviceReady) {
            SharedState.clientSession.writeValue(toSend, getApplicationContext());
        } else {
            SharedState.clientSession.connectToDevice(getApplicationContext());
        }
    }

    /**
     * Maps the server reply to the next screen by substring tests, so branch order matters.
     * "PHONE_NUMBER_FORMAT_INVALID" is tested before the generic "INVALID" check; otherwise it
     * would land on the card-denied screen. Messages for the denial screen are stored in
     * preference "13".
     */
    void handleServerResponse(String response)
    {

        Class nextClass = null;

        if (response.contains("NOT_AUTHORIZED")) {
            PrefsStore.putStringValue("13", "The phone number tied to this account is NOT AUTHORIZED to connect to this clear token device.", getApplicationContext());
            nextClass = DeniedMessageVC.class;
        }
        else if (response.contains("DEVICE_NOT_CONFIGURED"))
        {
            PrefsStore.putStringValue("13", "The device is not configured properly in the database.", getApplicationContext());
            nextClass = DeniedMessageVC.class;
        }
        else if (response.contains("DEVICE_NOT_FOUND"))
        {
            PrefsStore.putStringValue("13", "The device is not in the database.", getApplicationContext());
            nextClass = DeniedMessageVC.class;
        }
        else if (response.contains("DISPLAY:"))
        {
            // The whole reply, marker included, is stored for display.
            PrefsStore.putStringValue("13", response, getApplicationContext());
            nextClass = DeniedMessageVC.class;
        }
        else if (response.contains("PHONE_NUMBER_FORMAT_INVALID"))
        {
            PrefsStore.putStringValue("13", "Invalid phone number.", getApplicationContext());
            nextClass = DeniedMessageVC.class;
        }
        else if (response.contains("<a href") || response.contains("NO_PROCESSOR") || response.contains("INVALID") || response.contains("DENIED"))
        {
            // Clearing the flag lets a later attempt request a token again.
            nextClass = CreditCardDeniedVC.class;
            SharedState.tokenRequested = false;
        }
        else if (response.contains("40") && response.length() < 30)
        {
            // This is a key
            SharedState.activationKey = response.trim();

            // Send token to device
            sendHexToken(SharedState.activationKey);

            // A reply shorter than 30 characters that contains "40" is taken as the key. No screen
            // change happens here: the write's broadcast decides the next step, and
            // finishTransaction later reads this key.
            return;
        }
        else
        {
            // Any other reply is shown raw and leads to the internet-issue screen.
            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
            nextClass = InternetIssueVC.class;
        }

        openActivity(nextClass);
    }

    /**
     * Reached after six taps on the top image. Setting tokenRequested makes requestToken return
     * early until something clears the flag.
     */
    void openTransmitPower()
    {
        SharedState.tokenRequested = true;
        Intent intent = new Intent(getApplicationContext(), TransmitPowerVC.class);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
    }

    Handler resetHandler = new Handler();
    int tapCount = 0;
    /**
     * Clears the tap count every two seconds and reschedules itself, so the six taps must fall
     * within one window. The first run is posted 100 ms after onCreate, and the loop stops only in
     * onDestroy.
     */
    Runnable resetTapRunnable = new Runnable()
    {
        @Override
        public void run() {
            tapCount = 0;
            resetHandler.postDelayed(resetTapRunnable, 2000);
        }
    };

    boolean adLoaded = false;

    /**
     * The device is connected and can accept a write, so the token is requested now.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestToken();
        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Device disconnected
            disconnectCount++;
            // Up to six failures reconnect silently; from the seventh on, only a dialog is shown
            // and no further connection is attempted.
            if (disconnectCount > 6) {
                new AlertDialog.Builder(BuyAndActivateVC.this)
                        .setTitle("Disconnected")
                        .setMessage("Disconnected from device, please try again")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // Reconnect to device
                SharedState.clientSession.connectToDevice(getApplicationContext());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_and_activate_vc);

        // Ads are initialized with an empty completion callback, and the banner request below does
        // not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        PrefsStore.putBooleanValue("6", false, getApplicationContext());

        topImage = (ImageView)findViewById(R.id.imgTop);
        authorizingText = (TextView)findViewById(R.id.lblAuthorizing);
        bottomText = (TextView)findViewById(R.id.lblBottom);
        adImage = (ImageView)findViewById(R.id.imgAd);
        priceText = (TextView)findViewById(R.id.lblPrice);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        exitLabel = (TextView)findViewById(R.id.lblExit);
        exitButton = (ImageButton)findViewById(R.id.btnExit);
        scanButton = (ImageButton)findViewById(R.id.btnScan);

        exitLabel.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        scanButton.setVisibility(View.INVISIBLE);

        closingMessageText = (TextView)findViewById(R.id.lblClosingMessage);
        closingMessageText.setText("");

        bottomText.setText("");

        // This stored value is shown on the buy button unless a later rule replaces the text.
        buyUrl = PrefsStore.getStringValue("18", getApplicationContext());

        String deviceColor = PrefsStore.getStringValue("5", getApplicationContext());
        // An unknown or missing colour name leaves presetColor at -1, which, like BLUE (1), falls
        // to the default blue image and colour below.
        int presetColor = -1;

        switch (deviceColor) {
            case "BLUE":
                presetColor = 1;
                break;
            case "AMBER":
                presetColor = 0;
                break;
            case "PURPLE":
                presetColor = 2;
                break;
            case "GREEN":
                presetColor = 3;
                break;
            case "RED":
                presetColor = 4;
                break;
        }

        // Init UI
        int image = R.drawable.blue_token;
        String color = "#03a9f4";
        switch (presetColor)
        {
            case 4:
                image = R.drawable.red_token;
                color = "#f44336";
                break;
            case 3:
                image = R.drawable.green_token;
                color = "#4caf50";
                break;
            case 2:
                image = R.drawable.purple_token;
                color = "#673ab7";
                break;
            case 0:
                image = R.drawable.amber_token;
                color = "#ffc107";
                break;
            default:
                break;
        }

        topImage.setImageResource(image);
        priceText.setTextColor(Color.parseColor(color));
        // The price label shows preference "4", the same value sent as the device parameter.
        priceText.setText(PrefsStore.getStringValue("4", getApplicationContext()));

        topImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tapCount++;
                if (tapCount >= 6)
                    openTransmitPower();
            }
        });

        resetHandler.postDelayed(resetTapRunnable, 100);

        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).registerReceiver(writeSuccessReceiver,
                new IntentFilter("WriteSuccess"));

        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).registerReceiver(writeFailedReceiver,
                new IntentFilter("WriteFailed"));

        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).registerReceiver(connectSuccessReceiver,
                new IntentFilter("ConnectSuccess"));

        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).registerReceiver(connectFailedReceiver,
                new IntentFilter("ConnectFailed"));

        // Without a session or a selected device nothing is requested; the dialog's button opens
        // the scanner but leaves this activity running.
        if (SharedState.clientSession == null || SharedState.selectedDevice == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // A ready device gets the token request at once; otherwise connecting ends in
            // ConnectSuccess, which calls requestToken.
            if (SharedState.deviceReady) {
                requestToken();
            } else {
                SharedState.clientSession.connectToDevice(getApplicationContext());
            }
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only type "M" with units "M" or "H" goes to the time-remaining screen, the same
                // cases for which finishTransaction stores an end time.
                if (SharedState.deviceType.equals("M") && SharedState.units.equals("M")
                        || SharedState.deviceType.equals("M") && SharedState.units.equals("H")) {
                    startActivity(new Intent(getApplicationContext(), TimeRemainingVC.class));
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (SharedState.clientSession != null) {
                    SharedState.clientSession.disconnectGatt();
                }

                startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });

        buyButton = (Button) findViewById(R.id.buttonBuy);

        // With no credit fee the button is hidden; its text is still set, and loadAd makes it
        // visible when an ad arrives.
        if (SharedState.creditFee == 0)
        {
            buyButton.setVisibility(View.INVISIBLE);
        }
        buyButton.setText(buyUrl);

        // Change button text if loading funds
        if (SharedState.deviceType.equals("P") || SharedState.deviceType.equals("V"))
        {
            buyButton.setText("Add More Funds");
        }
        // Exchange mode "EXC" wins over the funds text because its text is set last.
        if (SharedState.exchangeMode.equals("EXC"))
        {
            buyButton.setText("www.ClearTokenExchange.com");
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Disabled only while the click runs; it is enabled again before returning.
                buyButton.setEnabled(false);

                // Send to refresh
                if ((SharedState.deviceType.equals("P") || SharedState.deviceType.equals("V")) && (adLoaded == false)) {
                    // Devices of type P and V without a loaded ad go to a refresh screen chosen by
                    // exchange mode; once an ad is loaded, they open buyUrl like every other type.
                    if (SharedState.exchangeMode.equals("EXC")) {
                        startActivity(new Intent(getApplicationContext(), NotEnoughExchange.class));
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        startActivity(new Intent(getApplicationContext(), NotEnoughCreditsExchange.class));
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } else {
                    // buyUrl carries no scheme, so https is prefixed.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + buyUrl));
                    startActivity(i);
                }
                buyButton.setEnabled(true);
            }
        });

        // Set QR logo
        if (SharedState.deviceIcon != null) {
            // A stored device icon replaces the colour token image and clears its background.
            topImage.setBackground(null);
            topImage.setImageBitmap(SharedState.deviceIcon);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tap-reset loop, which would otherwise keep rescheduling itself after the
        // activity is gone.
        resetHandler.removeCallbacks(resetTapRunnable);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectSuccessReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The write is confirmed, so the exchange is complete.
            finishTransaction();
        }
    };

    /**
     * A failed write leaves for the reversal screen after releasing the receivers and the device
     * link.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Unregister receivers
            LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeFailedReceiver);
            LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeSuccessReceiver);
            LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectFailedReceiver);
            LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectSuccessReceiver);

            if (SharedState.clientSession != null) {
                SharedState.clientSession.disconnectGatt();
            }

            // Reverse transaction
            Intent exitIntent = new Intent(getApplicationContext(), ReverseTransactionVC.class);
            startActivity(exitIntent);
            overridePendingTransition(0, 0);

            finish();
        }
    };

    /**
     * Posted only for type "X", one second after its payload is sent.
     */
    Runnable completeTransactionRunnable = new Runnable() {
        @Override
        public void run() {
            finishTransaction();
        }
    };

    Handler completeHandler = new Handler();

    /**
     * Ends the exchange: releases the device link and receivers, asks for ad details whose reply
     * reaches loadAd, and switches the UI to its finished state.
     */
    void finishTransaction() {
        // Once is enough: the write's success and the exchange timer may both lead here.
        completeHandler.removeCallbacks(completeTransactionRunnable);
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }

        // Unregister receivers
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(BuyAndActivateVC.this).unregisterReceiver(connectSuccessReceiver);

        String URLString = "www.t0ken.com/services/MoreServices.aspx?func=getAdInfo&device=" + PrefsStore.getStringValue("4", getApplicationContext()) + KeyGenerator.buildQueryString(getApplicationContext());

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpsRequestTask = new HttpsRequestTask(adInfoHandler);
            httpsRequestTask.fetchText("https://" + URLString);
        } else {
            HttpRequestTask httpRequestTask = new HttpRequestTask(legacyAdInfoHandler);
            httpRequestTask.fetchText("https://" + URLString);
        }

        // The receipt text, or "Transaction Complete" when it is empty, is followed by a line
        // break and the closing text.
        closingMessageText.setText((SharedState.receiptText.length() > 0 ? SharedState.receiptText : "Transaction Complete") + " \r\n" + SharedState.closingText);
        spinner.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.VISIBLE);
        scanButton.setVisibility(View.VISIBLE);
        exitLabel.setVisibility(View.VISIBLE);
        // Preference "10" is reset to 0 here and set to an end time only for the timed devices
        // below.
        PrefsStore.putIntValue("10", 0, getApplicationContext());

        if ((SharedState.deviceType.equals("M") && SharedState.units.equals("M")) || (SharedState.deviceType.equals("M") && (SharedState.units.equals("H")))) {
            PrefsStore.putStringValue("11", PrefsStore.getStringValue("4", getApplicationContext()), getApplicationContext());
            PrefsStore.putStringValue("12", PrefsStore.getStringValue("5", getApplicationContext()), getApplicationContext());

            // Characters 6–7 and 8–9 of the key are read as hex hours and minutes. For example,
            // key "400000021E" gives 0x02 = 2 and 0x1E = 30, so secondsSet = 30*60 + 2*3600 =
            // 9000, and preference "10" becomes the current epoch second plus 9000. The key needs
            // at least ten characters.
            int hoursSet = Integer.parseInt(SharedState.activationKey.substring(6, 8), 16);
            int minutesSet = Integer.parseInt(SharedState.activationKey.substring(8, 10), 16);
            int secondsSet = (minutesSet * 60) + (hoursSet * 3600);
            PrefsStore.putIntValue("10", (int) (System.currentTimeMillis() / 1000L) + secondsSet, getApplicationContext());
            Log.i("Time Remaining", "Hours: " + hoursSet + ", " + "Minutes: " + minutesSet + ", Total seconds: " + secondsSet);
        }
    }
}
