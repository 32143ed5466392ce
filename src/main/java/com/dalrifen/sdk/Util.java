/*
 * Static helpers shared across the SDK: a publisher id and ANDROID_ID held in static fields once
 * updatePublisherID runs, device and app facts that feed sendLog and user agents, a DES encrypt
 * with a hex encoder, a picture download into app storage, and Play link handling. Most facts are
 * read fresh on each call. The identity getters depend on updatePublisherID having run first, and
 * return null before that.
 */
package com.dalrifen.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebSettings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The publisher id, the device's facts and small helpers of the SDK.
 */
public class Util {
	/**
	 * Public and mutable; updatePublisherID overwrites it on every call.
	 */
	public static String APP_KEY;
	public static String expandDataOne;
	public static String expandDataTwo;
	private static String androidAdId;

	public static void updatePublisherID(Context context, String publisherId) {
		APP_KEY = publisherId;
		// Read each time updatePublisherID runs; getAndroidAdId returns null before the first
		// call.
		androidAdId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAndroidAdId() {
		return androidAdId;
	}

	/**
	 * Reads a private SharedPreferences file; defValue comes back when the key is absent.
	 */
	public static String getData(Context context, String file, String key, String defValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// An empty PackageInfo makes versionCode 0 and versionName null, so callers still get
			// a value.
			return new PackageInfo();
		}
	}

	public static int getClientVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getClientVersionDescription(Context context) {
		return getPackageInfo(context).versionName;
	}

	@SuppressLint("HardwareIds")
	public static String getMACAddress(Context context) {
		// Any failure, a missing permission included, gives ""; otherwise the value is whatever
		// the platform returns, null included.
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getIMEI(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getIMSI(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getVersionString() {
		return Build.VERSION.RELEASE;
	}

	public static String getClientLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getClientResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example "1080x1920": the pixel width, then the height, in the current orientation.
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static float getClientDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getConnectionType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// "none" with no active network, otherwise the type name, such as "WIFI" or "MOBILE".
		return info == null ? "none" : info.getTypeName();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// An active network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	public static String getDefaultUserAgentString(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	public static String buildUserAgent() {
		Locale locale = Locale.getDefault();
		// Release 13, locale en_US, model X and build id Y give "Mozilla/5.0 (Linux; U; Android
		// 13; en-us; X Build/Y)"; an empty country leaves "en-".
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + locale.getLanguage() + "-"
				+ locale.getCountry().toLowerCase(Locale.ROOT) + "; " + Build.MODEL + " Build/" + Build.ID + ")";
	}

	/**
	 * DES with the key's first 8 bytes, ECB, PKCS5 padding.
	 */
	public static byte[] encryptInternal(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// A key shorter than 8 UTF-8 bytes makes DESKeySpec throw InvalidKeyException. Padding
		// always adds 1 to 8 bytes, so 5 bytes of data give 8 and 8 bytes give 16.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("utf-8"))));
		return cipher.doFinal(data);
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking turns the signed byte into 0 to 255 first, so -1 becomes "ff" and 10 becomes
			// "0a"; each byte yields two characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Saves the picture in the app's files dir and returns its absolute path; "" when the
	 * download fails.
	 */
	public static String downloadImageByUrl(Context context, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			// Named by the URL's last path segment, so two URLs ending in the same name overwrite
			// each other. A URL with no path gives a null name, File throws, and "" is returned.
			File file = new File(context.getFilesDir(), Uri.parse(url).getLastPathSegment());
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static float getRawSize(Context context, int unit, float value) {
		// COMPLEX_UNIT_DIP with 50 at density 2.0 gives 100.0.
		return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
	}

	public static boolean isGooglePlayLink(String url) {
		return url.startsWith("market://") || url.contains("play.google.com");
	}

	public static void launchGooglePlay(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
