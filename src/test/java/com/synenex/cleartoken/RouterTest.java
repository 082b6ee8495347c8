/*
 * route writes the flow letter and device type into SharedState, zeroes visitCount and asks
 * ScreenRouter for the start screen. The first visit of each flow therefore gets its prompt.
 */
package com.synenex.cleartoken;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** ScreenRouter's flows: the device's prompt on the first visit, then the payment screen. */
public class RouterTest extends AppRun {

    Class<?> route(String flow, String type) {
        SharedState.flowMode = flow;
        SharedState.deviceType = type;
        SharedState.visitCount = 0;
        return ScreenRouter.resolveStartScreen(app);
    }

    @Test
    public void eachPromptOpensItsScreenOnTheFirstVisitOnly() {
        assertEquals(ExchangeDonationVC.class, route("D", "X"));
        assertEquals(ExchangeDonateCustomVC.class, route("F", "X"));
        assertEquals(ExchangeTipVC.class, route("T", "X"));
        // Called again without route, visitCount is not reset, so the same T flow now yields
        // ExchangeFinal instead of the tip screen.
        assertEquals(ExchangeFinal.class, ScreenRouter.resolveStartScreen(app));
        assertEquals(ExchangeFinal.class, route("", "X"));
        assertEquals(BuyAndActivateVC.class, route("", "V"));
        assertEquals(BuyAndActivateVC.class, route("Q", "V"));
    }

    @Test
    public void theDollarPromptNeedsRoomForPricePlusADollar() {
        // With 4.00 under key "20" and 5.00 under key "22", 4.00 plus a dollar fits and the dollar
        // screen opens. At 4.99 it is one cent short and ExchangeFinal follows; a V device goes to
        // BuyAndActivateVC either way.
        PrefsStore.putStringValue("20", "4.00", app);
        PrefsStore.putStringValue("22", "5.00", app);
        assertEquals(ExchangeDollarVC.class, route("E", "X"));
        PrefsStore.putStringValue("22", "4.99", app);
        assertEquals(ExchangeFinal.class, route("E", "X"));
        assertEquals(BuyAndActivateVC.class, route("E", "V"));
    }
}
