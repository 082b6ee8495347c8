/*
 * Turns server JSON replies into app state. storeAccountCount and parts of parseDeviceInfo persist
 * values through PrefsStore, while storeCredits and parseDeviceInfo set static SharedState fields.
 * parseDeviceInfo also sets languageTag and currencyCode, which formatCurrency and
 * parseLocalAmount read later, so those two follow the device's locale only after a device reply
 * has been parsed. JSON errors are logged and swallowed, and only parseDeviceInfo reports them, by
 * returning false.
 */
package com.synenex.cleartoken;

import android.content.Context;
import android.util.Log;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Uses the first two hyphen-separated parts of languageTag as language and country, falling
     * back to en-US when the tag has no hyphen. For example, "de-DE" and "3.5" give a euro amount
     * written with a decimal comma. value must be a plain decimal string, or new Double throws
     * NumberFormatException.
     */
    public static String formatCurrency(String value) {
        Locale locale = Locale.getDefault();
        String country;
        String language;
        if (SharedState.languageTag.split("-").length > 1) {
            language = SharedState.languageTag.split("-")[0];
            country = SharedState.languageTag.split("-")[1];
        } else {
            language = "en";
            country = "US";
        }

        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(language, country));

        return format.format(new Double(value));
    }

    /**
     * Parses a number written in the device's configured locale and returns 0.0 when nothing
     * parses or any exception occurs.
     */
    public static double parseLocalAmount(String amount) {
        Double result = 0.0;

        try {
            Locale defaultLocale = Locale.getDefault();
            NumberFormat defaultFormat = NumberFormat.getNumberInstance(Locale.getDefault());

            NumberFormat format;
            // An empty or "en-US" tag builds the format from currencyCode used as a language. Any
            // other tag uses its language and, if present, its country, so "de-DE" reads "1.234,5"
            // as 1234.5.
            if (SharedState.languageTag.equals("") || SharedState.languageTag.equals("en-US")) {
                format = NumberFormat.getNumberInstance(new Locale(SharedState.currencyCode));
            } else {
                String[] parts = SharedState.languageTag.split("-");
                format = NumberFormat.getNumberInstance(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
            }

            // This parse overload returns null instead of throwing when no digits are found at the
            // start. It also stops at the first character it cannot read, so trailing text such as
            // a currency label is ignored.
            Number val = format.parse(amount, new ParsePosition(0));

            if (val != null) result = val.doubleValue();
        } catch (Exception ex) {
            Log.i("parseAmountToLocal: ", ex.getMessage());
        }
        return result;
    }

    /**
     * Stores how many elements the Accounts array has under int key "17". If the JSON is malformed
     * or has no Accounts array, the previously stored count is left unchanged.
     */
    public static void storeAccountCount(String responseStr, Context context) {
        Log.i("parseCreditsAccounts", responseStr);

        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            int accountNbr = jsonObj.getJSONArray("Accounts").length();

            PrefsStore.putIntValue("17", accountNbr, context);

        } catch (JSONException ex) {
            Log.i("JSONException: ", ex.getMessage());
        }
    }

    /**
     * A failed parse keeps the previous creditsBalance. parseDeviceInfo overwrites the same field
     * from CreditsBalance.
     */
    public static void storeCredits(String responseStr) {
        Log.i("parseCreditsInfo", responseStr);

        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            SharedState.creditsBalance = jsonObj.getDouble("Credits");

            Log.i("parseDeviceInfo", SharedState.creditsBalance + "");

        } catch (JSONException ex) {
            Log.i("JSONException: ", ex.getMessage());
        }
    }

    /**
     * Fills SharedState from a device reply in a fixed order. Each getter throws JSONException
     * when its key is missing or has the wrong type, which ends the parse and returns false.
     * Fields assigned before the failing key keep their new values, so a false result can leave
     * SharedState partly updated. String values are trimmed. The org.json getters also accept
     * numeric strings for doubles and "true"/"false" strings for booleans.
     */
    public static boolean parseDeviceInfo(String responseStr, Context context) {
        Log.i("parseDeviceInfo", responseStr);

        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            SharedState.deviceId = jsonObj.getString("DeviceId").trim();
            Log.i("parseDeviceInfo", SharedState.deviceId + "");

            SharedState.ownerId = jsonObj.getString("OwnerID").trim();
            Log.i("parseDeviceInfo", SharedState.ownerId + "");

            SharedState.deviceType = jsonObj.getString("Type").trim();
            Log.i("parseDeviceInfo", SharedState.deviceType + "");

            SharedState.location = jsonObj.getString("Location").trim();
            Log.i("parseDeviceInfo", SharedState.location + "");

            SharedState.moreInfo = jsonObj.getString("More").trim();
            Log.i("parseDeviceInfo", SharedState.moreInfo + "");

            SharedState.increments = jsonObj.getString("Increments").trim();
            Log.i("parseDeviceInfo", SharedState.increments + "");

            SharedState.maxIncrements = jsonObj.getString("MaxIncrements").trim();
            Log.i("parseDeviceInfo", SharedState.maxIncrements + "");

            SharedState.units = jsonObj.getString("Units").trim();
            Log.i("parseDeviceInfo", SharedState.units + "");

            SharedState.latitude = jsonObj.getString("Latitude").trim();
            Log.i("parseDeviceInfo", SharedState.latitude + "");

            SharedState.longitude = jsonObj.getString("Longitude").trim();
            Log.i("parseDeviceInfo", SharedState.longitude + "");

            SharedState.photoFile = jsonObj.getString("PhotoFile").trim();
            Log.i("parseDeviceInfo", SharedState.photoFile + "");

            SharedState.currentStatus = jsonObj.getString("CurrentStatus").trim();
            Log.i("parseDeviceInfo", SharedState.currentStatus + "");

            SharedState.fee = jsonObj.getDouble("Fee");
            Log.i("parseDeviceInfo", SharedState.fee + "");

            SharedState.zone = jsonObj.getString("Zone").trim();
            Log.i("parseDeviceInfo", SharedState.zone + "");

            SharedState.deviceText = jsonObj.getString("Text").trim();
            Log.i("parseDeviceInfo", SharedState.deviceText + "");

            SharedState.actionText = jsonObj.getString("ActionText").trim();
            Log.i("parseDeviceInfo", SharedState.actionText + "");

            SharedState.chargeFee = jsonObj.getBoolean("ChargeFee");
            Log.i("parseDeviceInfo", SharedState.chargeFee + "");

            SharedState.timeZone = jsonObj.getString("TimeZone").trim();
            Log.i("parseDeviceInfo", SharedState.timeZone + "");

            SharedState.incDuration = jsonObj.getString("IncDuration").trim();
            Log.i("parseDeviceInfo", SharedState.incDuration + "");

            SharedState.incDelay = jsonObj.getString("IncDelay").trim();
            Log.i("parseDeviceInfo", SharedState.incDelay + "");

            SharedState.specialFee = jsonObj.getDouble("SpecialFee");
            Log.i("parseDeviceInfo", SharedState.specialFee + "");

            SharedState.specialText = jsonObj.getString("SpecialText").trim();
            Log.i("parseDeviceInfo", SharedState.specialText + "");

            SharedState.originalFee = jsonObj.getDouble("OriginalFee");
            Log.i("parseDeviceInfo", SharedState.originalFee + "");

            SharedState.revertTime = jsonObj.getDouble("RevertTime");
            Log.i("parseDeviceInfo", SharedState.revertTime + "");

            SharedState.specialStartTime = jsonObj.getString("SpStartTime").trim();
            Log.i("parseDeviceInfo", SharedState.specialStartTime + "");

            SharedState.closingText = jsonObj.getString("ClosingTxt").trim();
            Log.i("parseDeviceInfo", SharedState.closingText + "");

            SharedState.creditFee = jsonObj.getDouble("CreditFee");
            Log.i("parseDeviceInfo", SharedState.creditFee + "");

            SharedState.sliderPosition = jsonObj.getDouble("SliderPos");
            Log.i("parseDeviceInfo", SharedState.sliderPosition + "");

            SharedState.dayBegin = jsonObj.getString("DayBegin").trim();
            Log.i("parseDeviceInfo", SharedState.dayBegin + "");

            SharedState.dayEnd = jsonObj.getString("DayEnd").trim();
            Log.i("parseDeviceInfo", SharedState.dayEnd + "");

            SharedState.dayValid = jsonObj.getString("DayValid").trim();
            Log.i("parseDeviceInfo", SharedState.dayValid + "");

            SharedState.dayInvalid = jsonObj.getString("DayInvalid").trim();
            Log.i("parseDeviceInfo", SharedState.dayInvalid + "");

            SharedState.creditRatio = jsonObj.getDouble("CrRatio");
            // A ratio of exactly 0 is treated as absent and replaced by 0.25.
            if (SharedState.creditRatio == 0) SharedState.creditRatio = 0.25;
            Log.i("parseDeviceInfo", SharedState.creditRatio + "");

            String creditURL = jsonObj.getString("CreditURL").trim();
            Log.i("parseDeviceInfo", creditURL);
            // A blank CreditURL is replaced by the fallback host before it is saved under string
            // key "18".
            if (creditURL.equals("")) creditURL = "www.store.example";
            PrefsStore.putStringValue("18", creditURL, context);

            SharedState.deviceName = jsonObj.getString("Name").trim();
            Log.i("parseDeviceInfo", SharedState.deviceName + "");

            SharedState.flowMode = jsonObj.getString("ExPrompts").trim();
            Log.i("parseDeviceInfo", SharedState.flowMode + "");

            SharedState.exchangeMode = jsonObj.getString("ExchangeYN").trim();
            Log.i("parseDeviceInfo", SharedState.exchangeMode + "");

            SharedState.creditsBalance = jsonObj.getDouble("CreditsBalance");
            Log.i("parseDeviceInfo", SharedState.creditsBalance + "");

            Locale locale = Locale.getDefault();
            Currency currency;

            // The presence check uppercases the JSON text of the key list, so it matches CurrCode
            // in any letter case. When the key is absent, languageTag, currencyCode and
            // currencySymbol keep their earlier values.
            if (jsonObj.names().toString().toUpperCase().contains("CURRCODE")) {

                SharedState.languageTag = jsonObj.getString("CurrCode");

                String language, country;
                // The same split rule as formatCurrency applies: a tag such as "fr-CA" gives
                // French/Canada, and a tag without a hyphen falls back to en-US.
                if (SharedState.languageTag.split("-").length > 1) {
                    language = SharedState.languageTag.split("-")[0];
                    country = SharedState.languageTag.split("-")[1];
                } else {
                    language = "en";
                    country = "US";
                }
                locale = new Locale(language, country);
                System.out.println("Locale: " + locale.getDisplayName());

                // Currency.getInstance throws IllegalArgumentException for an unsupported country.
                // That exception is not caught by the JSONException handler, so it reaches the
                // caller.
                currency = Currency.getInstance(locale);
                System.out.println("Currency Code: " + currency.getCurrencyCode());
                System.out.println("Symbol: " + currency.getSymbol());
                System.out.println("Default Fraction Digits: " + currency.getDefaultFractionDigits());
                System.out.println();

                SharedState.currencyCode = currency.getCurrencyCode();
                Log.i("parseDeviceInfo", SharedState.currencyCode + "");

                if (SharedState.currencyCode.equals(""))
                    SharedState.currencyCode = "USD";

                SharedState.currencySymbol = currency.getSymbol();
                Log.i("parseDeviceInfo", SharedState.currencySymbol + "");

                // The "US$" symbol, returned in some locales, is shortened to "$".
                if (SharedState.currencySymbol == "" || SharedState.currencySymbol.equals("US$"))
                    SharedState.currencySymbol = "$";
            }

            // %.2f uses the default locale, so 7.5 is stored as "7.50" or "7,50" under key "22"
            // depending on the device.
            String crWalletBalance = String.format("%.2f", jsonObj.getDouble("ExchangeBalance"));
            PrefsStore.putStringValue("22", crWalletBalance, context);

        } catch (JSONException ex) {
            Log.i("JSONException: ", ex.getMessage());
            return false;
        }
        return true;
    }
}
