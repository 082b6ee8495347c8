/*
 * Buys one channel on a multi-channel device with a card on file. purchaseScreen reaches
 * ChannelTVC, the second of its two listed channels is picked, PurchaseMultiChannelVC shows that
 * channel's action text, and paying leads to MultiChannelBuyAndActivateVC. The checks then expect
 * a single write in TokenDevices and the fee, channel and platform parameters in PaymentsServer's
 * last request.
 */
package com.synenex.cleartoken;

import android.widget.ListView;

import org.junit.Test;

import standin.PaymentsServer;
import standin.TokenDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChannelTest extends AppRun {

    @Test
    public void aChannelIsPickedConfirmedAndActivated() {
        cardOnFile();
        ChannelTVC channels = (ChannelTVC) purchaseScreen(PHONE, "CHAN2");
        ListView list = channels.findViewById(R.id.listViewChannels);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // A null view means ChannelTVC's item listener must choose by position alone; position 1
        // is the second channel, which is sent as chnl=2.
        list.performItemClick(null, 1, 1);
        PurchaseMultiChannelVC confirm = (PurchaseMultiChannelVC) next();
        assertEquals("DRY", text(confirm, R.id.lblActionText));

        MultiChannelBuyAndActivateVC activate = (MultiChannelBuyAndActivateVC) pay(confirm);
        waitFor(() -> text(activate, R.id.lblAuthorizing).startsWith("Transaction Complete"));
        assertEquals(1, TokenDevices.received("CHAN2").size());
        String purchase = PaymentsServer.requests().get(PaymentsServer.requests().size() - 1);
        // Only the last request is the purchase. It is passed as the assertion message so that a
        // failure shows the whole query.
        assertTrue(purchase, purchase.contains("&fee=1.5&chnl=2&") && purchase.contains("&os=ANDROID-"));
    }
}
