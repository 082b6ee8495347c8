/*
 * Shows the account-suspended layout and attaches no listeners, handlers or network calls of its
 * own.
 */
package com.synenex.cleartoken;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AccountSuspendedVC extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_suspended_vc);
    }

}
