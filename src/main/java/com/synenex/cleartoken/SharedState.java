/*
 * Holds values that one screen sets and another reads later, such as the flowMode, deviceType and
 * visitCount that ScreenRouter consults. They live for the life of the process, and the class has
 * no code to reset them.
 */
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
	static boolean deviceReady;
	static boolean tokenRequested;
	/**
	 * String fields start as "" so calls such as equals or length on them work before any screen
	 * assigns a value.
	 */
	static String deviceName = "";
	static String deviceInfoResponse = "";
	static String deviceType = "";
	static String incrementsBought = "";
	static String activationKey = "";
	static String exchangeMode = "";
	static String ownerId = "";
	static String moreInfo = "";
	static String deviceId = "";
	static String maxIncrements = "";
	static String units = "";
	static String latitude = "";
	/**
	 * Numeric and boolean fields start at 0, 0.0 or false until assigned.
	 */
	static double creditFee;
	static String longitude = "";
	static String timeZone = "";
	static String incDelay = "";
	static boolean chargeFee;
	static String selectedDescription = "";
	static String location = "";
	static String venueId = "";
	static double sliderPosition;
	static String increments = "";
	static double creditsBalance;
	static double creditRatio;
	/**
	 * The object fields (lists, Bitmap, Bluetooth objects, this session) start null until some
	 * code assigns them.
	 */
	static BleManager clientSession;
	static String photoFile = "";
	static ArrayList<String> tierSeconds;
	static String currentStatus = "";
	static ArrayList<String> tierCredits;
	static double specialFee;
	static ArrayList<String> tierDescriptions;
	static double originalFee;
	static ArrayList<String> tierFees;
	static String closingText = "";
	static ArrayList<String> tierFeeTypes;
	static String dayBegin = "";
	static ArrayList<String> tierLabels;
	static String dayEnd = "";
	static ArrayList<HashMap<String, String>> scannedRecords;
	static String channelName = "";
	static ArrayList<BluetoothDevice> scannedDevices;
	static String dayValid = "";
	static BluetoothDevice selectedDevice;
	static double revertTime;
	static BluetoothGatt gattConnection;
	static double fee;
	static Bitmap deviceIcon;
	static String dayInvalid = "";
	static String coinAudit = "";
	/**
	 * ScreenRouter routes by this only while it is non-empty and visitCount is at most 1.
	 */
	static String flowMode = "";
	static String venueName = "";
	static String tokenAudit = "";
	static String deviceText = "";
	/**
	 * Preset to en-US, with USD and $ below, so these fields hold usable values before any are
	 * set.
	 */
	static String languageTag = "en-US";
	static int creditsLeft;
	static String currencyCode = "USD";
	static String tierFeeType = "";
	static String currencySymbol = "$";
	static String selectedFee = "";
	static String specialStartTime = "";
	static int selectedSeconds;
	static int selectedCredits;
	static String receiptText = "";
	static String specialText = "";
	/**
	 * Counts resolveStartScreen calls, which increment it; flowMode routing applies only while it
	 * is 1, so it happens once per process unless something sets this back.
	 */
	static int visitCount;
	static String donationExchangeId = "5550100100";
	static String incDuration = "";
	static String actionText = "";
	static String zone = "";
	static String curToken = "";
}
