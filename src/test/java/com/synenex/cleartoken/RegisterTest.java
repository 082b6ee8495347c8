package com.synenex.cleartoken;

import org.junit.Test;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppRun {

    @Test
    public void theCodeFromTheSmsRegistersThePhone() {
        sim("us");
        PhoneNumberVC phoneScreen = open(PhoneNumberVC.class);
        phoneScreen.phoneField.setText("5551234567");
        tap(phoneScreen, R.id.buttonSend);
        VerificationCodeVC codeScreen = nextUntil(VerificationCodeVC.class);
        assertEquals("Number entered: 5551234567", text(codeScreen, R.id.textViewEntered));

        codeScreen.codeEditText.setText(PaymentsServer.code("5551234567"));
        tap(codeScreen, R.id.buttonVerify);
        nextUntil(ScanForDevicesTVC.class);
        assertEquals("5551234567", PrefsStore.getStringValue("3", app));
    }

    @Test
    public void aWrongCodeIsRefused() {
        sim("us");
        PhoneNumberVC phoneScreen = open(PhoneNumberVC.class);
        phoneScreen.phoneField.setText("5551234567");
        tap(phoneScreen, R.id.buttonSend);
        VerificationCodeVC codeScreen = nextUntil(VerificationCodeVC.class);
        String code = PaymentsServer.code("5551234567");
        // Picks whichever of "0000" and "1111" differs from the real code, so the entered code is
        // always wrong.
        codeScreen.codeEditText.setText(code.equals("0000") ? "1111" : "0000");
        tap(codeScreen, R.id.buttonVerify);
        assertEquals("Invalid Code", alertTitle());
        assertTrue(PrefsStore.getStringValue("3", app).isEmpty());
    }
}
