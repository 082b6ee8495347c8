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

    public static double parseLocalAmount(String amount) {
        Double result = 0.0;

        try {
            Locale defaultLocale = Locale.getDefault();
            NumberFormat defaultFormat = NumberFormat.getNumberInstance(Locale.getDefault());

            NumberFormat format;
            if (SharedState.languageTag.equals("") || SharedState.languageTag.equals("en-US")) {
                format = NumberFormat.getNumberInstance(new Locale(SharedState.currencyCode));
            } else {
                String[] parts = SharedState.languageTag.split("-");
                format = NumberFormat.getNumberInstance(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
            }

            Number val = format.parse(amount, new ParsePosition(0));

            if (val != null) result = val.doubleValue();
        } catch (Exception ex) {
            Log.i("parseAmountToLocal: ", ex.getMessage());
        }
        return result;
    }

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

    public static void storeCredits(String responseStr) {
        Log.i("parseCreditsInfo", responseStr);

        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            SharedState.minAmount = jsonObj.getDouble("Credits");

            Log.i("parseDeviceInfo", SharedState.minAmount + "");

        } catch (JSONException ex) {
            Log.i("JSONException: ", ex.getMessage());
        }
    }

    public static boolean parseDeviceInfo(String responseStr, Context context) {
        Log.i("parseDeviceInfo", responseStr);

        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            SharedState.lastMessage = jsonObj.getString("DeviceId").trim();
            Log.i("parseDeviceInfo", SharedState.lastMessage + "");

            SharedState.deviceAddress = jsonObj.getString("OwnerID").trim();
            Log.i("parseDeviceInfo", SharedState.deviceAddress + "");

            SharedState.exchangeType = jsonObj.getString("Type").trim();
            Log.i("parseDeviceInfo", SharedState.exchangeType + "");

            SharedState.selectedAmount = jsonObj.getString("Location").trim();
            Log.i("parseDeviceInfo", SharedState.selectedAmount + "");

            SharedState.gattState = jsonObj.getString("More").trim();
            Log.i("parseDeviceInfo", SharedState.gattState + "");

            SharedState.pairingCode = jsonObj.getString("Increments").trim();
            Log.i("parseDeviceInfo", SharedState.pairingCode + "");

            SharedState.receiptId = jsonObj.getString("MaxIncrements").trim();
            Log.i("parseDeviceInfo", SharedState.receiptId + "");

            SharedState.tokenSymbol = jsonObj.getString("Units").trim();
            Log.i("parseDeviceInfo", SharedState.tokenSymbol + "");

            SharedState.walletAddress = jsonObj.getString("Latitude").trim();
            Log.i("parseDeviceInfo", SharedState.walletAddress + "");

            SharedState.paymentStatus = jsonObj.getString("Longitude").trim();
            Log.i("parseDeviceInfo", SharedState.paymentStatus + "");

            SharedState.orderId = jsonObj.getString("PhotoFile").trim();
            Log.i("parseDeviceInfo", SharedState.orderId + "");

            SharedState.userName = jsonObj.getString("CurrentStatus").trim();
            Log.i("parseDeviceInfo", SharedState.userName + "");

            SharedState.balance = jsonObj.getDouble("Fee");
            Log.i("parseDeviceInfo", SharedState.balance + "");

            SharedState.currency = jsonObj.getString("Zone").trim();
            Log.i("parseDeviceInfo", SharedState.currency + "");

            SharedState.country = jsonObj.getString("Text").trim();
            Log.i("parseDeviceInfo", SharedState.country + "");

            SharedState.actionText = jsonObj.getString("ActionText").trim();
            Log.i("parseDeviceInfo", SharedState.actionText + "");

            SharedState.isConnected = jsonObj.getBoolean("ChargeFee");
            Log.i("parseDeviceInfo", SharedState.isConnected + "");

            SharedState.tipText = jsonObj.getString("TimeZone").trim();
            Log.i("parseDeviceInfo", SharedState.tipText + "");

            SharedState.uuid = jsonObj.getString("IncDuration").trim();
            Log.i("parseDeviceInfo", SharedState.uuid + "");

            SharedState.venue = jsonObj.getString("IncDelay").trim();
            Log.i("parseDeviceInfo", SharedState.venue + "");

            SharedState.totalAmount = jsonObj.getDouble("SpecialFee");
            Log.i("parseDeviceInfo", SharedState.totalAmount + "");

            SharedState.exchangeCodeOption = jsonObj.getString("SpecialText").trim();
            Log.i("parseDeviceInfo", SharedState.exchangeCodeOption + "");

            SharedState.dollarRate = jsonObj.getDouble("OriginalFee");
            Log.i("parseDeviceInfo", SharedState.dollarRate + "");

            SharedState.tokenRate = jsonObj.getDouble("RevertTime");
            Log.i("parseDeviceInfo", SharedState.tokenRate + "");

            SharedState.titleText = jsonObj.getString("SpStartTime").trim();
            Log.i("parseDeviceInfo", SharedState.titleText + "");

            SharedState.cardNumber = jsonObj.getString("ClosingTxt").trim();
            Log.i("parseDeviceInfo", SharedState.cardNumber + "");

            SharedState.taxRate = jsonObj.getDouble("CreditFee");
            Log.i("parseDeviceInfo", SharedState.taxRate + "");

            SharedState.feeRate = jsonObj.getDouble("SliderPos");
            Log.i("parseDeviceInfo", SharedState.feeRate + "");

            SharedState.expiryDate = jsonObj.getString("DayBegin").trim();
            Log.i("parseDeviceInfo", SharedState.expiryDate + "");

            SharedState.securityCode = jsonObj.getString("DayEnd").trim();
            Log.i("parseDeviceInfo", SharedState.securityCode + "");

            SharedState.emailAddress = jsonObj.getString("DayValid").trim();
            Log.i("parseDeviceInfo", SharedState.emailAddress + "");

            SharedState.phoneNumber = jsonObj.getString("DayInvalid").trim();
            Log.i("parseDeviceInfo", SharedState.phoneNumber + "");

            SharedState.maxAmount = jsonObj.getDouble("CrRatio");
            if (SharedState.maxAmount == 0) SharedState.maxAmount = 0.25;
            Log.i("parseDeviceInfo", SharedState.maxAmount + "");

            String creditURL = jsonObj.getString("CreditURL").trim();
            Log.i("parseDeviceInfo", creditURL);
            if (creditURL.equals("")) creditURL = "www.store.example";
            PrefsStore.putStringValue("18", creditURL, context);

            SharedState.qrCodeText = jsonObj.getString("Name").trim();
            Log.i("parseDeviceInfo", SharedState.qrCodeText + "");

            SharedState.flowMode = jsonObj.getString("ExPrompts").trim();
            Log.i("parseDeviceInfo", SharedState.flowMode + "");

            SharedState.refreshToken = jsonObj.getString("ExchangeYN").trim();
            Log.i("parseDeviceInfo", SharedState.refreshToken + "");

            SharedState.minAmount = jsonObj.getDouble("CreditsBalance");
            Log.i("parseDeviceInfo", SharedState.minAmount + "");

            Locale locale = Locale.getDefault();
            Currency currency;

            if (jsonObj.names().toString().toUpperCase().contains("CURRCODE")) {

                SharedState.languageTag = jsonObj.getString("CurrCode");

                String language, country;
                if (SharedState.languageTag.split("-").length > 1) {
                    language = SharedState.languageTag.split("-")[0];
                    country = SharedState.languageTag.split("-")[1];
                } else {
                    language = "en";
                    country = "US";
                }
                locale = new Locale(language, country);
                System.out.println("Locale: " + locale.getDisplayName());

                currency = Currency.getInstance(locale);
                System.out.println("Currency Code: " + currency.getCurrencyCode());
                System.out.println("Symbol: " + currency.getSymbol());
                System.out.println("Default Fraction Digits: " + currency.getDefaultFractionDigits());
                System.out.println();

                SharedState.currencyCode = currency.getCurrencyCode();
                Log.i("parseDeviceInfo", SharedState.currencyCode + "");

                if (SharedState.currencyCode.equals(""))
                    SharedState.currencyCode = "USD";

                SharedState.dollarSymbol = currency.getSymbol();
                Log.i("parseDeviceInfo", SharedState.dollarSymbol + "");

                if (SharedState.dollarSymbol == "" || SharedState.dollarSymbol.equals("US$"))
                    SharedState.dollarSymbol = "$";
            }

            String crWalletBalance = String.format("%.2f", jsonObj.getDouble("ExchangeBalance"));
            PrefsStore.putStringValue("22", crWalletBalance, context);

        } catch (JSONException ex) {
            Log.i("JSONException: ", ex.getMessage());
            return false;
        }
        return true;
    }
}
