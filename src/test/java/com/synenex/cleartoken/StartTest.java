package com.synenex.cleartoken;

import org.junit.Test;

import standin.PaymentsServer;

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
}
