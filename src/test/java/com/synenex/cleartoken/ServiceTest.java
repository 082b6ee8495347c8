package com.synenex.cleartoken;

import android.app.Activity;

import org.junit.Test;

import standin.TokenDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The hidden service screens, six taps on the top image of a purchase screen away. */
public class ServiceTest extends AppRun {

    static void tapSixTimes(Activity screen) {
        for (int i = 0; i < 6; i++) tap(screen, R.id.imgTop);
    }

    @Test
    public void resetWritesTheResetKeyAndReturnsToTheScan() {
        cardOnFile();
        tapSixTimes(purchaseScreen(PHONE, "MHR00"));
        assertEquals(ResetClearTokenVC.class, next().getClass());
        assertEquals(ScanForDevicesTVC.class, next().getClass());
        // Only the first write to MHR00 is checked, by its leading hex digits.
        assertTrue(ActivateTest.hex(TokenDevices.received("MHR00").get(0)).startsWith("4002"));
    }

    @Test
    public void transmitPowerWritesTheLevelWithTheDeviceToken() {
        tapSixTimes(purchaseScreen(PHONE, "PCC08"));
        TransmitPowerVC power = (TransmitPowerVC) next();
        tap(power, R.id.buttonLow);
        assertEquals("Write Success", alertTitle());
        // The first 16 hex digits are 8 bytes: the fixed prefix 40060600, then the 8 hex digits of
        // the current token.
        assertEquals("40060600" + SharedState.curToken, ActivateTest.hex(TokenDevices.received("PCC08").get(0)).substring(0, 16));
    }

    @Test
    public void withoutASessionResetShowsTheErrorWithoutCrashing() {
        open(ResetClearTokenVC.class);
        // With no connected device the reset screen shows the B0 connection error.
        assertEquals("Connection Error(B0)", alertTitle());
    }

    @Test
    public void leavingAServiceScreenLetsGoOfTheDevice() throws Exception {
        leave(open(ResetClearTokenVC.class));
        tapSixTimes(purchaseScreen(PHONE, "PCC08"));
        leave(next());
    }
}
