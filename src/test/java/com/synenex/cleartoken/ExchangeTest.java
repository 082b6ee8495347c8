/*
 * Runs payments on the EXCH3 terminal for each prompt kind PaymentsServer can set: none, a
 * round-up donation, a one-dollar donation, a custom donation and a tip. exchange() sets the
 * prompt, enters an amount, pays and returns the screen the app routes to. Each test answers that
 * prompt and hands the final screen to paid(), which checks the completion text, the remaining
 * exchange balance in cents and the device write. Every expected balance starts from 2000 cents,
 * so 2000 - 1200 - 100 reads as price and donation taken from $20.00.
 */
package com.synenex.cleartoken;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Locale;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exchange terminals: an amount against the exchange balance, the prompts the device asks for, the payment. */
public class ExchangeTest extends AppRun {

    /** Enters the amount on the terminal's screen and pays; returns the screen the router picks. */
    Activity exchange(String prompts, String amount) throws Exception {
        PaymentsServer.set("EXCH3", "ExPrompts", prompts);
        ExchangePrototype terminal = (ExchangePrototype) purchaseScreen(PHONE, "EXCH3");
        waitFor(() -> terminal.amountInput.isShown());
        terminal.amountInput.setText(amount);
        return pay(terminal);
    }

    /** ExchangeFinal takes the payment, and the completion screen shows the receipt. */
    void paid(Activity finalScreen, int centsLeft) throws Exception {
        assertEquals(ExchangeFinal.class, finalScreen.getClass());
        BuyAndActivateVC done = (BuyAndActivateVC) next();
        // Advances the main looper's clock by one second so tasks posted with a delay run before
        // the completion text is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(done, R.id.lblClosingMessage).startsWith("Transaction Complete \r\nPayment Amount: $"));
        // Checks PaymentsServer's exchange balance in cents; for example, a plain $1.50 payment
        // leaves 2000 - 150 = 1850.
        assertEquals(centsLeft, PaymentsServer.exchangeCents(PHONE));
        // The first write to EXCH3, read as text, must begin with the asserted prefix.
        assertTrue(new String(TokenDevices.received("EXCH3").get(0)).startsWith("4567$"));
    }

    @Test
    public void noPromptPaysTheAmount() throws Exception {
        paid(exchange("", "1.50"), 1850);
    }

    @Test
    public void roundingUpDonatesTheChange() throws Exception {
        // $1.50 rounds up to $2.00, so the donation is $0.50 and 2000 - 200 = 1800 cents remain.
        Activity donation = exchange("D", "1.50");
        assertEquals("Donation: $0.50", text(donation, R.id.lblDonation));
        tap(donation, R.id.buttonYes);
        paid(next(), 1800);
    }

    @Test
    public void theDollarDonationIsTakenWhenPricePlusADollarFits() throws Exception {
        Activity dollar = exchange("E", "12.00");
        // $12.00 plus $1.00 fits in $20.00, so the dollar prompt appears, and 700 cents remain
        // after both are taken.
        assertEquals(ExchangeDollarVC.class, dollar.getClass());
        tap(dollar, R.id.buttonYes);
        paid(next(), 2000 - 1200 - 100);
    }

    @Test
    public void withoutRoomForTheDollarTheAmountIsStillPaid() throws Exception {
        // $19.50 plus $1.00 exceeds $20.00, so no dollar screen is shown and 2000 - 1950 = 50
        // cents remain.
        paid(exchange("E", "19.50"), 50);
    }

    @Test
    public void aCustomDonation() throws Exception {
        Activity ask = exchange("F", "1.00");
        tap(ask, R.id.buttonYes);
        ExchangeCustomAmountVC custom = (ExchangeCustomAmountVC) next();
        // A $1.00 amount plus a $2 donation leaves 2000 - 300 = 1700 cents.
        custom.amountInput.setText("2");
        paid(pay(custom), 1700);
    }

    @Test
    public void aTip() throws Exception {
        ExchangeTipVC tip = (ExchangeTipVC) exchange("T", "10.00");
        // One tap adds 5%, which is $0.50 on $10.00.
        tap(tip, R.id.btnPlus);
        assertEquals("Tip: $0.50", text(tip, R.id.lblTip));
        paid(pay(tip), 2000 - 1000 - 50);
    }

    @Test
    public void theTipGoesUpToTheSlidersEndWhereTheDecimalMarkIsAComma() throws Exception {
        // The default locale is switched to German, whose decimal mark is a comma, and restored in
        // finally so later tests in the JVM keep theirs.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ExchangeTipVC tip = (ExchangeTipVC) exchange("T", "2.00");
            // Five taps of 5% reach 25%, the slider's end. On $2.00 that is $0.50, still shown
            // with a point despite the locale.
            for (int i = 0; i < 5; i++) tap(tip, R.id.btnPlus);
            assertEquals("25% Tip", text(tip, R.id.lblTipSlider));
            assertEquals("Tip: $0.50", text(tip, R.id.lblTip));
            paid(pay(tip), 2000 - 200 - 50);
        } finally {
            Locale.setDefault(before);
        }
    }
}
