package com.synenex.cleartoken;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

// SharedState - app-wide values shared between screens. All fields are
// package-visible and static, so anything in the app can read or write them.
// There is no synchronization.
public class SharedState
{
	/**
	 * Strings start as "" so callers can call length() or equals() before anything assigns them.
	 * Lists, devices, GATT, session and bitmap fields stay null until set, and numeric fields
	 * start at 0.
	 */
	static boolean scanning;
	static boolean sessionActive;
	static String qrCodeText = "";
	static String serverUrl = "";
	static String exchangeType = "";
	static String deviceId = "";
	static String accessToken = "";
	static String refreshToken = "";
	static String deviceAddress = "";
	static String gattState = "";
	static String lastMessage = "";
	static String receiptId = "";
	static String tokenSymbol = "";
	static String walletAddress = "";
	static double taxRate;
	static String paymentStatus = "";
	static String tipText = "";
	static String venue = "";
	static boolean isConnected;
	static String responseBody = "";
	static String selectedAmount = "";
	static String venueId = "";
	static double feeRate;
	static String pairingCode = "";
	static double minAmount;
	static double maxAmount;
	static BleManager clientSession;
	static String orderId = "";
	static ArrayList<String> itemNames;
	static String userName = "";
	static ArrayList<String> priceList;
	static double totalAmount;
	static ArrayList<String> tokenList;
	static double dollarRate;
	static ArrayList<String> urlList;
	static String cardNumber = "";
	static ArrayList<String> labelList;
	static String expiryDate = "";
	static ArrayList<String> pendingTokens;
	static String securityCode = "";
	static ArrayList<HashMap<String, String>> recordList;
	static String zipCode = "";
	static ArrayList<BluetoothDevice> scannedDevices;
	static String emailAddress = "";
	static BluetoothDevice selectedDevice;
	static double tokenRate;
	static BluetoothGatt gattConnection;
	static double balance;
	static Bitmap qrCodeImage;
	static String phoneNumber = "";
	static String description = "";
	static String flowMode = "";
	static String venueName = "";
	static String message = "";
	static String country = "";
	/**
	 * These defaults hold until something assigns another locale tag or currency.
	 */
	static String languageTag = "en-US";
	static int retryCount;
	static String currencyCode = "USD";
	static String notes = "";
	static String dollarSymbol = "$";
	static String title = "";
	static String titleText = "";
	static int pageIndex;
	static int itemCount;
	static String hint = "";
	static String exchangeCodeOption = "";
	/**
	 * This counts calls to ScreenRouter.resolveStartScreen, and only the first call follows
	 * flowMode.
	 */
	static int visitCount;
	static String supportPhone = "5550100100";
	static String uuid = "";
	static String actionText = "";
	static String currency = "";
	static String curToken = "";
}
