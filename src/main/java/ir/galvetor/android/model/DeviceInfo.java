/*
 * Gathers device and build details into static fields so that any code can read them through
 * static getters. Build constants and system properties are captured when the class loads. The
 * constructor must run once with a Context to fill in the device id, screen size and SIM data,
 * which stay empty or null until then.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Properties;

public class DeviceInfo {
	
	/**
	 * Filled only by the DeviceInfo constructor from the display metrics; both values stay 0
	 * before that.
	 */
	public static class ScreenSize{
		
		private static int height = 0;
		private static int width =  0;
		
		public static void setWidth(int width){
			ScreenSize.width = width;
		}
		
		public static void setHeight(int height){
			ScreenSize.height = height;
		}
	}

	private static String buildId = android.os.Build.ID;

	private static String device = android.os.Build.DEVICE;

	private static String model = android.os.Build.MODEL;

	private static String deviceId = "";

	private static String sdkVersion = android.os.Build.VERSION.SDK;

	private static String manufacturer = android.os.Build.MANUFACTURER;

	private static String brand = android.os.Build.BRAND;

	private static String cpuAbi = android.os.Build.CPU_ABI;

	private static String fingerprint = android.os.Build.FINGERPRINT;

	private static String osVersion = System.getProperty("os.version");

	private static String osName = System.getProperty("os.name");

	private static String userName = System.getProperty("user.name");

	private static String simSerial;
	
	private static String networkOperator;
	
	private static String subscriberId;

	/**
	 * Replaced in the constructor by the context's display metrics, so the initial object is never
	 * read.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	public static String getModel() {
		
		return model;
	}

	public static String getDeviceId() {
		
		return deviceId;
	}

	public static String getSdkVersion() {
		
		return sdkVersion;
	}

	public static String getManufacturer() {
		
		return manufacturer;
	}

	public static String getSimSerial() {
		
		return DeviceInfo.simSerial;
	}

	public static String getNetworkOperator() {
		
		return DeviceInfo.networkOperator;
	}

	public static String getSubscriberId() {
		
		return subscriberId;
	}

	/**
	 * Each construction overwrites the shared static values, so the latest instance's readings
	 * win.
	 */
	public DeviceInfo(Context context){
		deviceId = readDeviceId(context);
		Properties p = System.getProperties();
		metrics = context.getResources().getDisplayMetrics();
		ScreenSize.setWidth(metrics.widthPixels);
		ScreenSize.setHeight(metrics.heightPixels);
		Log.i("AppDevice:", p.toString() + "\nWidth: " + ScreenSize.height + "\n" + "Height: " + ScreenSize.width);
		
		// The TelephonyManager reads here and in readDeviceId need the phone-state permission
		// granted, and they can return null, for example when no SIM is present.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = tm.getSimSerialNumber();
		networkOperator = tm.getNetworkOperatorName();
		subscriberId = tm.getSubscriberId();
	}

	private String readDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

}
