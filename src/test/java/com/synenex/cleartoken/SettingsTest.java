package com.synenex.cleartoken;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppRun {

    @Test
    public void turningAlertsOffTellsTheServer() {
        registered(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanForDevicesTVC scan = open(ScanForDevicesTVC.class);
        tap(scan, R.id.imageButtonSettings);
        // performClick returns true only when a click listener is set, so these asserts also check
        // that both buttons are wired.
        assertTrue(scan.receiveAlertsButton.performClick());
        assertTrue(scan.closeButton.performClick());
        waitFor(() -> "OFF".equals(PaymentsServer.alerts(PHONE)));
    }

    @Test
    public void balancesListTheAccountsAndTheExchange() {
        registered(PHONE);
        CreditsBalanceTVC balances = open(CreditsBalanceTVC.class);
        waitFor(() -> balances.accounts.size() == 3);
        assertEquals("BALANCES for " + PHONE, text(balances, R.id.lblMessage));
        assertEquals("[CITYPARK 20 credits, SNACKCO 10 credits, CLEAR TOKEN EXCHANGE $20.00]", rows(balances.accountList));
    }

    @Test
    public void aStoredBillingTokenCanBeRemoved() {
        // Accepting a card first gives the phone a stored billing token, so the remove button
        // appears.
        PaymentsServer.acceptCard(PHONE);
        registered(PHONE);
        CreditsBalanceTVC balances = open(CreditsBalanceTVC.class);
        waitFor(() -> balances.removeButton.isShown());
        tap(balances, R.id.buttonRemove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once the removal is confirmed in the dialog; a new screen must then
        // hide the remove button.
        waitFor(balances::isFinishing);
        CreditsBalanceTVC again = open(CreditsBalanceTVC.class);
        waitFor(() -> again.accounts.size() == 3);
        assertFalse(again.removeButton.isShown());
    }

    @Test
    public void theExchangeBalanceScreenShowsTheBalance() {
        registered(PHONE);
        ExchangeBalanceVC balance = open(ExchangeBalanceVC.class);
        waitFor(() -> text(balance, R.id.lblMessage).equals("Clear Token Exchange Balance: $20.00"));
    }

    /**
     * Builds each row with the adapter and reads its tvOwner text, giving a string such as
     * [CITYPARK 20 credits, ...] in row order.
     */
    static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvOwner)).getText().toString());
        }
        return rows.toString();
    }
}
