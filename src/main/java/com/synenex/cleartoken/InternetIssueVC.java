/*
 * Shown when the app cannot reach its server. The only action is a retry button, which restarts
 * the flow at InitialScreenVC and closes this screen.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InternetIssueVC extends Activity {

    Button tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_issue_vc);
        tryAgainButton = (Button)findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),InitialScreenVC.class));
                // Turning off both transition animations makes the swap instant, and finish()
                // keeps Back from returning to this error screen.
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
