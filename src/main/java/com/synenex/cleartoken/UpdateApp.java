/*
 * Shows a single button that opens this app's store listing through a market link.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class UpdateApp extends Activity {

    Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app_vc);

        updateButton = (Button) findViewById(R.id.buttonUpdateApp);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market scheme needs an installed app that handles it; with none,
                // startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.synenex.cleartoken")));
            }
        });
    }
}
