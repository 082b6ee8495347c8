/*
 * Calls KeyGenerator and ResponseParser directly, without screens, and checks what they return and
 * what they leave in SharedState and PrefsStore. The device-info test builds its JSON from the
 * defaults in the server's data file and overrides the device's own fields. It parses the JSON
 * twice to see the currency follow CurrCode, then removes Fee to see parsing refuse it.
 */
package com.synenex.cleartoken;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** KeyGenerator's ID and KEY, and ResponseParser's reading of device info, amounts and currencies. */
public class ParserTest extends AppRun {

    @Test
    public void theIdAndKeyCarryThePhone() {
        registered(PHONE);
        // The ID is the decimal digits of the phone times 1151, reversed: 5551234567 × 1151 =
        // 6389470986617, giving "7166890749836".
        assertEquals(new StringBuilder(String.valueOf(5551234567L * 1151)).reverse().toString(), KeyGenerator.buildId(app));
        // KEY minus the phone must lie within 41 × 5000 of the elapsed milliseconds times 41, so
        // the key's clock reading may differ from the test's by less than 5000 ms.
        long sinceStart = (System.currentTimeMillis() - 1451606400000L) * 41;
        long key = Long.parseLong(KeyGenerator.buildKey(app)) - 5551234567L;
        assertTrue(Math.abs(key - sinceStart) < 41 * 5000);
        assertTrue(KeyGenerator.buildQueryString(app).matches("&ID=\\d+&KEY=\\d+"));
    }

    @Test
    public void deviceInfoFillsTheSharedStateAndDefaults() throws Exception {
        // The path is relative, so the test must run with the module folder as its working
        // directory.
        JSONObject defaults = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data.json"))))
                .getJSONObject("defaults");
        JSONObject info = new JSONObject(defaults.toString()).put("DeviceId", "MMC01").put("Type", "M").put("Units", "M")
                .put("CreditFee", 2).put("DayEnd", "11:00:00 PM").put("ActionText", "PARK").put("CrRatio", 0)
                .put("CreditURL", "").put("Name", "City").put("CreditsBalance", 3).put("ExchangeBalance", 12.5);
        assertTrue(ResponseParser.parseDeviceInfo(info.toString(), app));
        assertEquals("PARK", SharedState.actionText);
        assertEquals("11:00:00 PM", SharedState.dayEnd);
        // A CrRatio of 0 in the input still yields a creditRatio of 0.25.
        assertEquals(0.25, SharedState.creditRatio, 0);
        assertEquals("www.store.example", PrefsStore.getStringValue("18", app));
        // ExchangeBalance 12.5 is stored under "22" as "12.50", with two decimals.
        assertEquals("12.50", PrefsStore.getStringValue("22", app));
        assertEquals("$", SharedState.currencySymbol);

        info.put("CurrCode", "en-GB");
        assertTrue(ResponseParser.parseDeviceInfo(info.toString(), app));
        assertEquals("GBP", SharedState.currencyCode);
        assertEquals("£", SharedState.currencySymbol);

        info.remove("Fee");
        // Without Fee, parsing returns false.
        assertFalse(ResponseParser.parseDeviceInfo(info.toString(), app));
    }

    @Test
    public void amountsFollowTheDevicesLocale() {
        assertEquals(1234.5, ResponseParser.parseLocalAmount("1,234.50"), 0);
        // Text that cannot be parsed gives 0 rather than an exception.
        assertEquals(0, ResponseParser.parseLocalAmount("abc"), 0);
        assertEquals("$1.50", ResponseParser.formatCurrency("1.5"));
        // With a German tag the comma is the decimal mark and the point groups thousands; the bare
        // language "de" parses the same way.
        SharedState.languageTag = "de-DE";
        assertEquals(1234.5, ResponseParser.parseLocalAmount("1.234,50"), 0);
        assertTrue(ResponseParser.formatCurrency("1.5").startsWith("1,50"));
        SharedState.languageTag = "de";
        assertEquals(1234.5, ResponseParser.parseLocalAmount("1.234,50"), 0);
    }
}
