/*
 * Drives purchases end to end through AppRun's screen helpers and checks the effects outside the
 * app: the bytes TokenDevices received, PaymentsServer's credit balance for the phone, and the
 * screens that follow. Most tests buy on MMC01 with credits: buyWithCredits taps the device,
 * passes the connect screen and pays, then the test waits on the completion screen's text or exit
 * button. The failure cases set TokenDevices to refuse or drop before paying. They then check that
 * nothing was written, that the credits came back, or that the reconnect attempts were closed.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy and activate: the key from the server reaches the device, or the purchase is refused or reversed. */
public class ActivateTest extends AppRun {

    /**
     * Writes two uppercase hex digits per byte; a negative byte formats as its unsigned value, so
     * (byte)0xFF gives "FF" and {0x0A, 0xFF} gives "0AFF".
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02X", b));
        return builder.toString();
    }

    /**
     * Valid only for devices whose purchase screen hands on to BuyAndActivateVC; for any other
     * device the cast throws ClassCastException.
     */
    BuyAndActivateVC buyWithCredits(String device) {
        return (BuyAndActivateVC) pay(purchaseScreen(PHONE, device));
    }

    @Test
    public void aCreditsPurchaseWritesTheKeyAndSpendsTheCredits() throws Exception {
        BuyAndActivateVC activate = buyWithCredits("MMC01");
        waitFor(() -> text(activate, R.id.lblClosingMessage).startsWith("Transaction Complete"));
        // The first write the device received, hex-encoded, must equal the key the app holds in
        // SharedState, so the key reaches the device unchanged.
        assertEquals(SharedState.activationKey, hex(TokenDevices.received("MMC01").get(0)));
        // Read with the reversal test's 20, the account starts at 20 credits and this purchase
        // spends 2, matching the "Credits used: 2" in the history row.
        assertEquals(18, PaymentsServer.credits(PHONE, "CITYPARK"));
    }

    @Test
    public void theReceiptOfACreditsScreenShowsOnCompletion() {
        BuyAndActivateVC activate = buyWithCredits("VSC05");
        waitFor(() -> text(activate, R.id.lblClosingMessage).contains("Credits balance: 7"));
        assertTrue(text(activate, R.id.lblClosingMessage).startsWith("Transaction complete \r\n3 Credits"));
    }

    @Test
    public void aCardPurchaseWithoutAPaidCardIsRefused() {
        // The app's card mark is set without PaymentsServer.acceptCard, so the app acts as if a
        // card is on file while the server refuses the charge.
        PrefsStore.putStringValue("14", "BSC", app);
        pay(purchaseScreen(PHONE, "VSM04"));
        assertEquals(CreditCardDeniedVC.class, next().getClass());
        assertTrue(TokenDevices.received("VSM04").isEmpty());
    }

    @Test
    public void aFailedWriteIsReversed() throws Exception {
        // Writes are refused before paying, so the device step fails after the credits were taken,
        // and the app must go on to ReverseTransactionVC.
        TokenDevices.refuseWrites("MMC01");
        buyWithCredits("MMC01");
        ReverseTransactionVC reverse = (ReverseTransactionVC) next();
        waitFor(() -> reverse.exitButton.isShown());
        // Back at the starting 20, so the 2 credits spent were returned.
        assertEquals(20, PaymentsServer.credits(PHONE, "CITYPARK"));
    }

    @Test
    public void aLostConnectionIsRetriedThenReported() {
        Activity meter = purchaseScreen(PHONE, "MMC01");
        // The drop is set only after the purchase screen is reached, so routing still connects.
        // Clearing deviceReady makes the pay step connect anew and hit the dropped connection.
        TokenDevices.dropConnections("MMC01");
        SharedState.deviceReady = false;
        pay(meter);
        assertEquals("Disconnected", alertTitle());
        assertTrue(TokenDevices.received("MMC01").isEmpty());
        // More than one GATT means the app retried. Every GATT after the first comes from a failed
        // attempt and must be closed; the first, opened before the drop, is not checked.
        List<BluetoothGatt> gatts = shadowOf(SharedState.selectedDevice).getBluetoothGatts();
        assertTrue(gatts.size() > 1);
        for (BluetoothGatt dropped : gatts.subList(1, gatts.size())) {
            assertTrue(((ShadowBluetoothGatt) Shadow.extract(dropped)).isClosed());
        }
    }

    @Test
    public void leavingBeforeTheWriteLetsGoOfTheDevice() throws Exception {
        // Each screen is opened directly, with no purchase under way, and leave() checks that
        // destroying it leaves no registered receiver and no pending handler callback.
        leave(open(BuyAndActivateVC.class));
        leave(open(MultiChannelBuyAndActivateVC.class));
    }

    @Test
    public void theHistoryListsThePurchase() {
        BuyAndActivateVC activate = buyWithCredits("MMC01");
        waitFor(() -> text(activate, R.id.lblClosingMessage).startsWith("Transaction Complete"));
        TransactionHistoryTVC history = open(TransactionHistoryTVC.class);
        ListView rows = history.findViewById(R.id.lvTransactions);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertTrue(rows.getAdapter().getItem(0).toString().endsWith(", MMC01, Credits used: 2}"));
    }

    @Test
    public void meterTimeCountsDownAfterThePurchase() throws Exception {
        BuyAndActivateVC activate = buyWithCredits("MMC01");
        waitFor(() -> activate.exitButton.isShown());
        tap(activate, R.id.btnExit);
        TimeRemainingVC countdown = (TimeRemainingVC) next();
        assertEquals("MMC01", text(countdown, R.id.lblNumber));
        // The value under "10" is read as epoch seconds and must lie more than 895 seconds ahead
        // of now: 15 minutes, less 5 seconds of slack for the test run.
        assertTrue(PrefsStore.getIntValue("10", app) - System.currentTimeMillis() / 1000 > 15 * 60 - 5);
        leave(countdown);
    }
}
