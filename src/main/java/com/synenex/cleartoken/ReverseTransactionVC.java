/*
 * Sends one reversal request for the current activation key when the screen opens, and keeps the
 * exit button hidden until the server answers. onCreate builds the query from preference keys "3"
 * and "4", SharedState.activationKey and a pr value chosen by SharedState.creditFee. It then hands
 * the query to HttpsRequestTask or HttpRequestTask depending on the API level. Either handler
 * shows the exit button on what 1, and tapping the button only finishes this activity.
 */
package com.synenex.cleartoken;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ReverseTransactionVC extends AppCompatActivity {

    Button exitButton;

    /**
     * Any other what value, such as a failed request, leaves the exit button invisible, so this
     * screen offers no exit button after a failure.
     */
    Handler httpsExitHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                exitButton.setVisibility(View.VISIBLE);

            }
        }

    };

    Handler httpExitHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                exitButton.setVisibility(View.VISIBLE);

            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_transaction_vc);

        exitButton = findViewById(R.id.btnExit);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        // Stays hidden until a what 1 message reaches either handler.
        exitButton.setVisibility(View.INVISIBLE);

        // Get OS info
        String osInfo = "ANDROID-"+Build.VERSION.SDK_INT + " CT-3.86 PH-" + Build.MODEL;
        osInfo = osInfo.replace(" ","%20");

        String url;

        // Construct the request url
        if(SharedState.creditFee>0) {
            // pr=CREDITS is sent when creditFee is above zero, for example 1; at 0 or below, pr is
            // sent empty.
            url = "www.service.example/services/?func=reversetrans&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) +
                    "&device=" + PrefsStore.getStringValue("4", getApplicationContext()) +
                    "&tkn=" + SharedState.activationKey + "&pr=CREDITS";
        }
        else{
            url = "www.service.example/services/?func=reversetrans&phone=" + PrefsStore.getStringValue("3", getApplicationContext()) +
                    "&device=" + PrefsStore.getStringValue("4", getApplicationContext()) +
                    "&tkn=" + SharedState.activationKey + "&pr=";
        }


        // The key parameters come after pr, so the query ends with them and then os.
        url += KeyGenerator.buildQueryString(getApplicationContext());

        url += "&os=" + osInfo;

        // Use https on API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpsRequestTask httpingTask = new HttpsRequestTask(httpsExitHandler);
            url = "https://" + url;
            httpingTask.fetchText(url);
        } else {
            HttpRequestTask httpingTask = new HttpRequestTask(httpExitHandler);
            url = "https://" + url;
            httpingTask.fetchText(url);

        }
    }
}
