package com.synenex.cleartoken;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.util.Locale;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The purchase screens compute the amount and units from the device's info and hand them on. */
public class PurchaseTest extends AppRun {

    @Test
    public void meterTimeForMoney() {
        cardOnFile();
        Activity meter = purchaseScreen(PHONE, "MHR00");
        assertEquals("PARK", text(meter, R.id.lblActionText));
        tap(meter, R.id.btnPlus);
        assertEquals("2 Hours", text(meter, R.id.lblUnits));
        assertEquals("$3.00", text(meter, R.id.lblAmount));
        assertEquals(BuyAndActivateVC.class, pay(meter).getClass());
        // incrementsBought counts units as a string: the screen starts at 1 and each plus adds
        // one. So one tap gives "2" here, no tap gives "1" in the daily case and three taps give
        // "4" for the coin device.
        assertEquals("2", SharedState.incrementsBought);
        // Key "7" keeps the same text that lblAmount showed.
        assertEquals("$3.00", PrefsStore.getStringValue("7", app));
    }

    @Test
    public void meterTimeForCredits() {
        Activity meter = purchaseScreen(PHONE, "MMC01");
        tap(meter, R.id.btnPlus);
        assertEquals("30 Minutes", text(meter, R.id.lblUnits));
        // Two increments make 30 minutes and cost 4 credits shown as $1.00, so each credit is
        // worth $0.25 on this device.
        assertEquals("4 Credits  (=$1.00)", text(meter, R.id.lblAmount));
        assertEquals("Credits in your account: 20", text(meter, R.id.lblBalance));
        assertEquals(BuyAndActivateVC.class, pay(meter).getClass());
        assertEquals("2", SharedState.incrementsBought);
    }

    @Test
    public void dailyFeeInsideTheWindow() {
        cardOnFile();
        Activity daily = purchaseScreen(PHONE, "MDY02");
        assertEquals("$8.00", text(daily, R.id.lblAmount));
        assertEquals("All day parking", text(daily, R.id.lblUnits));
        paid(daily);
        assertEquals("1", SharedState.incrementsBought);
        Activity dailyCredits = purchaseScreen(PHONE, "MDC03");
        // The daily credit device is priced at 4 credits without any plus tap.
        assertEquals("4 Credits  (=$1.00)", text(dailyCredits, R.id.lblAmount));
    }

    @Test
    public void outsideTheDailyWindowNeitherButtonNorCaptionShows() throws Exception {
        // A one-second window just after midnight leaves the current time outside it, so lblUnits
        // shows the DayInvalid text instead of a price.
        PaymentsServer.set("MDC03", "DayBegin", "12:00:01 AM");
        PaymentsServer.set("MDC03", "DayEnd", "12:00:02 AM");
        PaymentsServer.set("MDC03", "DayInvalid", "Closed tonight");
        Activity daily = purchaseScreen(PHONE, "MDC03");
        assertEquals("Closed tonight", text(daily, R.id.lblUnits));
        assertFalse(daily.findViewById(R.id.btnExit).isShown());
        assertFalse(daily.findViewById(R.id.lblActionText).isShown());
        assertFalse(daily.findViewById(R.id.lblAmount).isShown());
    }

    @Test
    public void theDailyWindowIsReadInAnyLanguageAndAnUnreadableOneTakesNoPayment() throws Exception {
        cardOnFile();
        Locale before = Locale.getDefault();
        // Under a Japanese default locale the English AM/PM times must still parse and give the
        // $8.00 fee. The finally block restores the default locale so later tests run under the
        // usual one.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("$8.00", text(purchaseScreen(PHONE, "MDY02"), R.id.lblAmount));
        } finally {
            Locale.setDefault(before);
        }
        // A DayBegin that cannot be read as a time hides the pay button, so nothing can be paid.
        PaymentsServer.set("MDY02", "DayBegin", "at eight");
        assertFalse(purchaseScreen(PHONE, "MDY02").findViewById(R.id.btnExit).isShown());
    }

    @Test
    public void pricesAreShownInCents() throws Exception {
        cardOnFile();
        // Two plus taps make three units, and 3 × 0.1 in double arithmetic is 0.30000000000000004.
        // Both a meter and a coin device must still label that $0.30.
        PaymentsServer.set("MHR00", "Fee", 0.1);
        PaymentsServer.set("PCM07", "Fee", 0.1);
        for (String device : new String[]{"MHR00", "PCM07"}) {
            Activity screen = purchaseScreen(PHONE, device);
            tap(screen, R.id.btnPlus);
            tap(screen, R.id.btnPlus);
            // The device name is the failure message, so a failure tells which of the two screens
            // was wrong.
            assertEquals(device, "$0.30", text(screen, R.id.lblAmount));
        }
    }

    @Test
    public void leavingAPurchaseScreenStopsItsTapCounter() throws Exception {
        cardOnFile();
        for (String device : new String[]{"MHR00", "MMC01", "MDY02", "MDC03", "VSC05", "VSX06", "PCC08", "PVC10"}) {
            leave(purchaseScreen(PHONE, device));
        }
    }

    @Test
    public void vendingForMoneyCreditsAndExchange() throws Exception {
        cardOnFile();
        Activity vending = purchaseScreen(PHONE, "VSM04");
        assertEquals("$1.25", text(vending, R.id.lblAmount));
        paid(vending);

        Activity credits = purchaseScreen(PHONE, "VSC05");
        assertEquals("3 Credits", text(credits, R.id.lblUnits));
        assertEquals("Credits available: 10", text(credits, R.id.lblBalance));
        paid(credits);
        assertTrue(SharedState.receiptText.contains("3 Credits"));

        Activity exchange = purchaseScreen(PHONE, "VSX06");
        assertEquals("$0.75", text(exchange, R.id.lblAmount));
        assertEquals("Available Balance: $20.00", text(exchange, R.id.lblBalance));
        paid(exchange);
        // The exchange starts at 2000 cents, the $20.00 that lblBalance shows, and the $0.75
        // purchase leaves 1925.
        assertEquals(2000 - 75, PaymentsServer.exchangeCents(PHONE));
    }

    @Test
    public void coinPulseForMoneyAndCredits() {
        cardOnFile();
        Activity coins = purchaseScreen(PHONE, "PCM07");
        tap(coins, R.id.btnPlus);
        tap(coins, R.id.btnPlus);
        tap(coins, R.id.btnPlus);
        // Three plus taps make 4 units for $1.00, so on this device a unit costs $0.25.
        assertEquals("$1.00", text(coins, R.id.lblAmount));
        paid(coins);
        assertEquals("4", SharedState.incrementsBought);

        Activity coinCredits = purchaseScreen(PHONE, "PCC08");
        tap(coinCredits, R.id.btnPlus);
        assertEquals("4 Credits", text(coinCredits, R.id.lblUnits));
        paid(coinCredits);
        // The receipt joins its lines with \r\n, and the whole receipt is the failure message.
        assertTrue(SharedState.receiptText, SharedState.receiptText.startsWith("Transaction complete \r\n4 Credits\r\nCredits balance: 6"));

        Activity vending = purchaseScreen(PHONE, "PVM09");
        assertEquals("$2.00", text(vending, R.id.lblAmount));
        paid(vending);

        Activity vendingCredits = purchaseScreen(PHONE, "PVC10");
        assertEquals("2 Credits", text(vendingCredits, R.id.lblUnits));
        paid(vendingCredits);
        assertEquals("1", SharedState.incrementsBought);
    }

    @Test
    public void aTierIsPickedAndPaidWithCredits() {
        TieredPricingVC tiers = (TieredPricingVC) purchaseScreen(PHONE, "TIER1");
        // Waits until the pay button is visible before paying.
        waitFor(() -> tiers.findViewById(R.id.btnExit).getVisibility() == View.VISIBLE);
        assertEquals(BuyAndActivateVC.class, pay(tiers).getClass());
        // Paying for a tier stores its charge text under key "7" and its length, 300 seconds, in
        // selectedSeconds.
        assertEquals("Charge 2 credits", PrefsStore.getStringValue("7", app));
        assertEquals(300, SharedState.selectedSeconds);
    }
}
