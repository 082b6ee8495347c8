/*
 * Shows the channels offered for the selected device, fetched as JSON from a web service, and
 * passes the tapped channel on to the purchase screen. onCreate builds the list, its adapter and
 * the color theme, then calls loadChannels, whose request task reports back through one of the two
 * handlers. A handler calls parseChannels when the response names "Channels". That fills four
 * parallel lists plus the adapter's row maps, so one row position indexes all of them. A tap
 * copies that position's values into SharedState and opens PurchaseMultiChannelVC, while Back
 * disconnects the client session and returns to ScanForDevicesTVC.
 */
package com.synenex.cleartoken;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class ChannelTVC extends AppCompatActivity {

    ProgressBar spinner;
    TextView statusLabel;
    RelativeLayout headerLayout;

    ListView channelList;
    SimpleAdapter channelAdapter;
    /**
     * Backing data for channelAdapter, one map per channel with the display text under key
     * "channel". It is created in onCreate, so parseChannels must not run before then.
     */
    List<HashMap<String, String>> channelRows;

    /**
     * channelNames, locations, fees and actionTexts are appended in step by parseChannels, so one
     * index names the same channel in each and matches the list row position used by the click
     * listener.
     */
    ArrayList<String> channelNames = new ArrayList<String>();
    ArrayList<String> locations = new ArrayList<String>();
    ArrayList<Double> fees = new ArrayList<Double>();

    ArrayList<String> actionTexts = new ArrayList<String>();

    /**
     * Set by the first item tap and never cleared, since the activity finishes right after.
     */
    boolean itemClicked = false;

    /**
     * Receives the outcome of the request task used below Lollipop; what 1 carries the response
     * text in obj and what 2 marks an error.
     */
    Handler httpResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Handle the values received from a web request.
            switch (msg.what)
            {
                // A response string from the request.
                case 1:
                    String result = (String) msg.obj;
                    // Only a body containing the text "Channels" reaches the JSON parser; anything
                    // else shows the connection toast. For example, an empty body gives the toast
                    // and an empty list.
                    if (result.contains("Channels"))
                    {
                        parseChannels(result);

                    } else {

                        Toast.makeText(getApplicationContext(), "Unable to retrieve channels - internet connection issue.", Toast.LENGTH_LONG).show();
                    }
                    // The status label is cleared after any response, even one that produced the
                    // toast.
                    statusLabel.setText("");
                    break;

                // An error from the request.
                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve channels - internet connection issue.", Toast.LENGTH_LONG).show();
                    statusLabel.setText("Internet Connection Error");

                    break;

                default:
                    // Unknown message codes return here, so the spinner stays visible.
                    return;
            }

            // Reached for both codes 1 and 2, hiding the spinner once the request has ended either
            // way.
            spinner.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * Same handling as httpResultHandler, for the task used on Lollipop and later.
     */
    Handler httpsResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Handle the values received from a web request.
            switch (msg.what)
            {
                // A response string from the request.
                case 1:
                    String result = (String) msg.obj;
                    if (result.contains("Channels"))
                    {

                        parseChannels(result);

                    } else {

                        Toast.makeText(getApplicationContext(), "Unable to retrieve channels - internet connection issue.", Toast.LENGTH_LONG).show();
                    }
                    statusLabel.setText("");
                    break;

                // An error from the request.
                case 2:
                    Toast.makeText(getApplicationContext(), "Unable to retrieve channels - internet connection issue.", Toast.LENGTH_LONG).show();
                    statusLabel.setText("Internet Connection Error");

                    break;

                default:
                    return;
            }

            spinner.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * Builds the channel-info URL from the device value stored under preference key "4" and the
     * query string from KeyGenerator, then starts a request whose result lands in one of the
     * handlers above.
     */
    void loadChannels()
    {
        // Build the request for the selected device.
        String urlString = "www.vendor.example/services/?func=chnlinfo&device=" + PrefsStore.getStringValue("4", this.getApplicationContext());

        String accQueryString = KeyGenerator.buildQueryString(getApplicationContext());

        // The query string goes directly after the device value with nothing inserted between
        // them.
        urlString = urlString + accQueryString;
        // The SDK level picks the task class and its handler: HttpsRequestTask with
        // httpsResultHandler on Lollipop and later, HttpRequestTask with httpResultHandler before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            urlString = "https://" + urlString;
            HttpsRequestTask httpsTask = new HttpsRequestTask(httpsResultHandler);
            httpsTask.fetchText(urlString);
        }
        else
        {
            urlString = "https://" + urlString;
            HttpRequestTask httpTask = new HttpRequestTask(httpResultHandler);
            httpTask.fetchText(urlString);
        }
    }

    /**
     * Reads the "Channels" array and, for each entry, URL-decodes and trims Channel, Location and
     * ActionText and reads Fee. It appends these to the parallel lists and adds a display row. A
     * JSON or encoding failure stops the loop but keeps rows already added, and the adapter is
     * still notified.
     */
    void parseChannels(String response) {
        Log.i("parseJSONChannelInfo", response);
        try {
            JSONObject receivedChannels = new JSONObject(response);
            JSONArray channelJSON = receivedChannels.getJSONArray("Channels");

            // Add each channel to arrays.
            for (int i = 0; i < channelJSON.length(); i++) {
                JSONObject channel = channelJSON.getJSONObject(i);

                // URLDecoder turns plus signs into spaces and percent escapes into UTF-8
                // characters, so "Lot%20A+North" becomes "Lot A North".
                String chan = URLDecoder.decode(channel.getString("Channel"), "UTF-8");
                chan = chan.trim();
                channelNames.add(chan);


                String loc = URLDecoder.decode(channel.getString("Location"), "UTF-8");
                loc = loc.trim();
                locations.add(loc);

                String action =  URLDecoder.decode(channel.getString("ActionText"), "UTF-8");
                action = action.trim();
                actionTexts.add(action);

                Double f = channel.getDouble("Fee");
                fees.add(f);

                HashMap<String, String> channelToAdd = new HashMap<String, String>();
                // The fee is shown only when positive, with two decimals after two spaces.
                // Location "Lot A" with fee 2.5 shows as "Lot A:  $2.50"; with fee 0 it shows as
                // "Lot A".
                if (f > 0) {
                    loc = loc.trim() + ":  $" + String.format("%.2f", f);
                }
                // The row displays the location text, not the channel name; the name is kept only
                // for SharedState.
                channelToAdd.put("channel", loc);
                channelRows.add(channelToAdd);
            }
        } catch (JSONException e) {
            // Errors are only logged; the user sees whatever rows were parsed, possibly none.
            Log.i("JSONException: ", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.i("UnsupportedEE: ", e.getMessage());
        }

        // Update the table with the channels received from the web request.
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Leaving by Back ends the shared client session's GATT connection before returning to device
     * scanning.
     */
    @Override
    public void onBackPressed() {

        // Disconnect from the device.
        if (SharedState.clientSession != null) {
            SharedState.clientSession.disconnectGatt();
        }
        Intent intent = new Intent(this.getApplicationContext(), ScanForDevicesTVC.class);
        startActivity(intent);
        // Zero animation resources switch screens without a transition. finish then removes this
        // activity so it is not left on the back stack.
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_vc);
        // The views are looked up before loadChannels runs at the end of onCreate, since both
        // handlers use spinner and statusLabel.
        spinner = (ProgressBar) findViewById(R.id.spinner);

        statusLabel = (TextView) this.findViewById(R.id.lblOptions);

        // Setup the table which will contain the channel options from the web request.
        channelList = (ListView) findViewById(R.id.listViewChannels);

        // The text view and the circle image are both bound to the same "channel" key, so the
        // ViewBinder is called for each of them with the row's display text.
        String[] channelFrom = {"channel", "channel"};

        channelRows = new ArrayList<HashMap<String, String>>();

        channelAdapter = new SimpleAdapter(this, channelRows,
                R.layout.row_layout_channels,
                channelFrom,
                new int[] {R.id.tvNumber, R.id.imageViewCircle});

        // Runs once per bound view and picks the circle drawable from the color preference under
        // key "5". An unrecognised color leaves row at -1 and the drawable at green.
        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object arg1, String arg2) {

                // Set the color of each option based on the selected color.
                int row = -1;
                String colorPref = PrefsStore.getStringValue("5", getApplicationContext());
                switch (colorPref) {
                    case "AMBER":
                        row = 0;
                        break;
                    case "PURPLE":
                        row = 1;
                        break;
                    case "GREEN":
                        row = 2;
                        break;
                    case "BLUE":
                        row = 3;
                        break;
                    case "RED":
                        row = 4;
                        break;
                }

                int idx = R.drawable.button_green;

                switch (row) {
                    case 0:
                        // Amber
                        idx = R.drawable.button_amber;
                        break;
                    case 1:
                        // Purple
                        idx = R.drawable.button_purple;
                        break;
                    case 2:
                        // Green
                        idx = R.drawable.button_green;
                        break;
                    case 3:
                        // Blue
                        idx = R.drawable.button_blue;
                        break;
                    case 4:
                        // Red
                        idx = R.drawable.button_red;
                        break;
                }

                // findViewById on a view returns the view itself when its id matches, so this test
                // holds only for the row's circle image view.
                if (view.equals(view.findViewById(R.id.imageViewCircle))) {
                    ImageView imgView = (ImageView) view.findViewById(R.id.imageViewCircle);
                    imgView.setBackgroundResource(idx);
                }
                // Returning false lets SimpleAdapter do its own binding afterwards, which is what
                // puts the text into tvNumber.
                return false;
            }
        };

        channelAdapter.setViewBinder(binder);

        channelList.setAdapter(channelAdapter);
        channelList.setSelector(android.R.color.transparent);

        // Copies the tapped row's channel data into SharedState for the purchase screen, using
        // position as the index into the parallel lists filled by parseChannels.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a second tap starting the purchase screen again before finish
                // takes effect.
                if (itemClicked)
                    return;

                itemClicked = true;

                // Store the selected channel and move to the purchase screen.
                SharedState.actionText = actionTexts.get(position).trim();
                SharedState.fee = fees.get(position);
                SharedState.channelName = channelNames.get(position).trim();
                SharedState.location = locations.get(position).trim();

                // Each new purchase starts at one increment.
                SharedState.incrementsBought = "1";

                Intent intent = new Intent(getApplicationContext(), PurchaseMultiChannelVC.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });

        headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);

        // Set the color of the header based on the selected color; blue when none is set.
        int row = -1;
        // Same preference mapping as the binder, but here an unrecognised color ends up blue
        // rather than green.
        String colorPref = PrefsStore.getStringValue("5", getApplicationContext());
        switch (colorPref) {
            case "AMBER":
                row = 0;
                break;
            case "PURPLE":
                row = 1;
                break;
            case "GREEN":
                row = 2;
                break;
            case "BLUE":
                row = 3;
                break;
            case "RED":
                row = 4;
                break;
        }

        switch (row) {
            case 0:
                // Amber
                headerLayout.setBackgroundColor(Color.parseColor("#ffc107"));
               break;
            case 1:
                // Purple
                headerLayout.setBackgroundColor(Color.parseColor("#673ab7"));
               break;
            case 2:
                // Green
                headerLayout.setBackgroundColor(Color.parseColor("#4caf50"));
               break;
            case 4:
                // Red
                headerLayout.setBackgroundColor(Color.parseColor("#f44336"));
               break;
            // Blue shares the default branch, so row -1 from an unrecognised preference also gives
            // the blue header.
            case 3:
            default:
                // Blue
                headerLayout.setBackgroundColor(Color.parseColor("#03a9f4"));;
               break;
        }

        // Retrieve the channels from the server.
        loadChannels();
    }

}
