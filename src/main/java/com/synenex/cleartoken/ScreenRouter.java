/*
 * Chooses which screen class to open from SharedState values and returns that Class for the caller
 * to start.
 */
package com.synenex.cleartoken;

import android.content.Context;

public class ScreenRouter {

    /**
     * Each call bumps visitCount, so flowMode routing applies only on the first call. Later calls,
     * and unknown modes, go to ExchangeFinal when deviceType is "X", else to BuyAndActivateVC.
     */
    public static Class<?> resolveStartScreen(Context context) {
        // Incremented before the test, so the first call sees 1.
        SharedState.visitCount += 1;

        String flowMode = SharedState.flowMode;
        if (flowMode.length() != 0 && SharedState.visitCount <= 1) {
            if (flowMode.equals("D")) {
                return ExchangeDonationVC.class;
            }

            if (flowMode.equals("E")) {
                String storedBalance = PrefsStore.getStringValue("20", context);
                // The stored value plus 1.0 must not exceed the parsed amount: "3" gives 4.0, so a
                // total of 5.0 picks ExchangeDollarVC while 3.5 falls through to the deviceType
                // check; a non-numeric stored value makes parseDouble throw.
                double tokenCountAndFee = Double.parseDouble(storedBalance) + 1.0;
                double totalUSD = ResponseParser.parseLocalAmount(PrefsStore.getStringValue("22", context));
                if (tokenCountAndFee <= totalUSD) {
                    return ExchangeDollarVC.class;
                }
            }

            if (flowMode.equals("F")) {
                return ExchangeDonateCustomVC.class;
            }

            if (flowMode.equals("T")) {
                return ExchangeTipVC.class;
            }

            if (SharedState.deviceType.equals("X")) {
                return ExchangeFinal.class;
            }
        } else {
            if (SharedState.deviceType.equals("X")) {
                return ExchangeFinal.class;
            }
        }

        return BuyAndActivateVC.class;
    }
}
