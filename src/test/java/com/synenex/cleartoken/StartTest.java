package com.synenex.cleartoken;

import org.junit.Test;

import standin.PaymentsServer;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppRun {

    @Test
    public void aRegisteredPhoneStartsOnTheScan() {
        registered(PHONE);
        open(InitialScreenVC.class);
        nextUntil(ScanForDevicesTVC.class);
    }

    @Test
    public void aBlacklistedPhoneIsSuspended() {
        registered("5550009999");
        open(InitialScreenVC.class);
        nextUntil(AccountSuspendedVC.class);
    }

    @Test
    public void anOutdatedAppAsksForTheUpdate() throws Exception {
        PaymentsServer.minVersion("3.90");
        registered(PHONE);
        open(InitialScreenVC.class);
        nextUntil(UpdateApp.class);
    }

    @Test
    public void anUnreachableServerOffersTryAgain() {
        PaymentsServer.stop();
        registered(PHONE);
        open(InitialScreenVC.class);
        InternetIssueVC issue = nextUntil(InternetIssueVC.class);
        tap(issue, R.id.buttonTryAgain);
        assertEquals(InitialScreenVC.class, next().getClass());
    }
}
