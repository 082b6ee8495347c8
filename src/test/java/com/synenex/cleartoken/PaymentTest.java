/*
 * Exercises CreditCardInfoVC's validation and submission and the paths into and out of it. fill()
 * opens a new form on each call, types every field, sets the terms box and taps Done. refusal()
 * reads the resulting alert and dismisses it, so the next call waits for a fresh one. Whether
 * PaymentsServer accepts the card is set per test with acceptCard. That decides between the
 * Authorization Failure alert and the return to the scan screen.
 */
package com.synenex.cleartoken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PaymentTest extends AppRun {
    /**
     * Computed once when the class loads, from the default calendar, so every valid case uses a
     * future expiry year.
     */
    static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    CreditCardInfoVC fill(String name, String card, String month, String year, String cvv, boolean terms) {
        CreditCardInfoVC form = open(CreditCardInfoVC.class);
        form.nameField.setText(name);
        form.cardNumberField.setText(card);
        form.monthField.setText(month);
        form.yearField.setText(year);
        form.cvvField.setText(cvv);
        form.approveCheckBox.setChecked(terms);
        tap(form, R.id.btnDone);
        return form;
    }

    String refusal(String name, String card, String month, String year, String cvv, boolean terms) {
        fill(name, card, month, year, cvv, terms);
        // Dismissing matters: alertTitle waits on the latest dialog, and one still showing would
        // be read again by the next call.
        String title = alertTitle();
        ShadowDialog.getLatestDialog().dismiss();
        return title;
    }

    @Test
    public void noCardOnFileLeadsToTheCardForm() {
        tapDevice(PHONE, "MHR00");
        // nextUntil follows screens until AccountValidationVC appears, and the test then waits for
        // its create button before tapping.
        AccountValidationVC validation = nextUntil(AccountValidationVC.class);
        waitFor(() -> validation.createButton.isShown());
        tap(validation, R.id.buttonCreate);
        assertEquals(CreditCardInfoVC.class, next().getClass());
    }

    @Test
    public void aRefusedCardIsAnAuthorizationFailure() {
        registered(PHONE);
        fill("JANE DOE", "4111111111111111", "12", NEXT_YEAR, "123", true);
        assertEquals("Authorization Failure", alertTitle());
    }

    @Test
    public void anAcceptedCardReturnsToTheScan() {
        PaymentsServer.acceptCard(PHONE);
        registered(PHONE);
        fill("JANE DOE", "4111111111111111", "12", NEXT_YEAR, "123", true);
        nextUntil(ScanForDevicesTVC.class);
        // The accepted card leaves the app's "BSC" mark under "14", the same mark cardOnFile sets.
        assertEquals("BSC", PrefsStore.getStringValue("14", app));
    }

    @Test
    public void theTermsButtonOpensTheTermsAndItsBackReturns() {
        CreditCardInfoVC form = open(CreditCardInfoVC.class);
        tap(form, R.id.btnTerms);
        NewCreditCardVC terms = (NewCreditCardVC) next();
        tap(terms, R.id.btnBack);
        // isFinishing confirms the back button closed the terms screen.
        assertTrue(terms.isFinishing());
    }

    @Test
    public void theFormChecksEachField() {
        registered(PHONE);
        // Each case changes one field of the valid set used above, so the alert title names that
        // field's check.
        assertEquals("Name Required", refusal("", "4111111111111111", "12", NEXT_YEAR, "123", true));
        assertEquals("Invalid name", refusal("4111", "4111111111111111", "12", NEXT_YEAR, "123", true));
        assertEquals("Credit Card # Short", refusal("JANE DOE", "411111111111", "12", NEXT_YEAR, "123", true));
        assertEquals("Month required", refusal("JANE DOE", "4111111111111111", "", NEXT_YEAR, "123", true));
        assertEquals("Invalid Month", refusal("JANE DOE", "4111111111111111", "13", NEXT_YEAR, "123", true));
        assertEquals("Year required", refusal("JANE DOE", "4111111111111111", "12", "", "123", true));
        // A three-digit year and a past year are both refused as invalid.
        assertEquals("Invalid Year", refusal("JANE DOE", "4111111111111111", "12", "202", "123", true));
        assertEquals("Invalid Year", refusal("JANE DOE", "4111111111111111", "12", "2001", "123", true));
        // A two-digit CVV counts as missing.
        assertEquals("CVV Required", refusal("JANE DOE", "4111111111111111", "12", NEXT_YEAR, "12", true));
        // A number starting with 3 is refused as neither Mastercard nor Visa.
        assertEquals("Mastercard or Visa Only", refusal("JANE DOE", "3111111111111111", "12", NEXT_YEAR, "123", true));
        // This number differs from the accepted one only in its last digit.
        assertEquals("Invalid Credit Card #", refusal("JANE DOE", "4111111111111112", "12", NEXT_YEAR, "123", true));
        assertEquals("Terms and Conditions", refusal("JANE DOE", "4111111111111111", "12", NEXT_YEAR, "123", false));
        // None of the refusals reached the server, so every check above is made in the app.
        assertTrue(PaymentsServer.requests().isEmpty());
    }
}
