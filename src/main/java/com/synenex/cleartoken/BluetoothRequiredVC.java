/*
 * Shows the Bluetooth-required layout with one button that sends the user back to InitialScreenVC
 * to try again.
 */
package com.synenex.cleartoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class BluetoothRequiredVC extends AppCompatActivity {

    Button tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_required_vc);
        tryAgainButton = findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            // Opens InitialScreenVC without a transition animation and finishes this activity, so
            // the flow restarts there and Back does not reopen this screen.
            public void onClick(View v) {
                Intent theNextView = new Intent(getApplicationContext(), InitialScreenVC.class);
                startActivity(theNextView);
                overridePendingTransition(0, 0);
                finish();
            }
        });

    }

}
