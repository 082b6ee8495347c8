/*
 * Sets the SIM country, types a number into the phone screen and taps Send. If a dialog is then
 * showing it returns "refused"; otherwise it follows the screens to verification and returns what
 * preference key "2" holds. The tests expect a number of the wrong length to be refused, and an
 * accepted number to gain its country code or lose a leading 1.
 */
package com.synenex.cleartoken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** PhoneNumberVC's rules per SIM country: the digits it takes and the country code it adds. */
public class PhoneRulesTest extends AppRun {

    String send(String country, String number) {
        sim(country);
        PhoneNumberVC screen = open(PhoneNumberVC.class);
        screen.phoneField.setText(number);
        tap(screen, R.id.buttonSend);
        // The dialog is dismissed so it cannot be taken as the refusal of the next call to send.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            return "refused";
        }
        nextUntil(VerificationCodeVC.class);
        return PrefsStore.getStringValue("2", app);
    }

    @Test
    public void eachCountryTakesItsOwnLength() {
        assertEquals("refused", send("us", "555123456"));
        assertEquals("refused", send("au", "0755551111"));
        assertEquals("refused", send("mx", "99955577"));
        assertEquals("refused", send("de", "499995557777"));
    }

    @Test
    public void theCountryCodeIsAddedOrTheLeadingOneDropped() {
        assertEquals("61755551111", send("au", "755551111"));
        assertEquals("529995557777", send("mx", "9995557777"));
        assertEquals("5551234567", send("ca", "15551234567"));
        // A German number that already starts with 49 is kept unchanged.
        assertEquals("49995557777", send("de", "49995557777"));
        assertEquals("4930555777", send("de", "4930555777"));
        assertNotNull(PaymentsServer.code("49995557777"));
    }
}
