/*
 * Displays the text stored under key "13" and offers one Back button. Back replaces this screen
 * with ScanForDevicesTVC with no transition animation and finishes it, so it is not left behind in
 * the back stack.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

// this is the view controller that displays a stored denied message
public class DeniedMessageVC extends Activity {

    TextView messageLabel;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denied_message_vc);

        // allocate references to our UI controls
        messageLabel = (TextView)findViewById(R.id.lblDeniedMessage);
        backButton = (Button)findViewById(R.id.btnBack);

        // populate the message label with the stored denial message
        messageLabel.setText(PrefsStore.getStringValue("13", getApplicationContext()));

        // add a listener to the button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get this activity out of the way with no animation
                startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
