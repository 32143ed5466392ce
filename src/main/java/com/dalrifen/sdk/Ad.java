/*
 * Builds a JSON request for a pop-up ad from app and device details, encrypts and hex-encodes it,
 * and posts it on a background thread. It caches the parsed reply in the default SharedPreferences
 * under fixed keys, with one key set per ad type. prepareSplashAd and prepareInterstitialAd read
 * that cache through getPopAd and request a new ad only when the cached link or page is blank or
 * the text "null". clearPopAd blanks a type's keys so the next prepare call fetches again. The
 * storage helpers swallow errors and yield "" instead, and imgToBase64 turns an image file into
 * Base64 text.
 */
package com.dalrifen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalrifen.sdk.PopAd.PopAdType;

public class Ad {
	

	/**
	 * These keys form the full-screen cache: savePopAd writes them, getPopAd reads them and
	 * clearPopAd blanks them. The picture is kept twice, as its remote source and as the local
	 * name returned by the download.
	 */
	final static String FULLSCREEN_PVID_KEY="fullscreen_pvid";
	final static String FULLSCREEN_PAGE_KEY="fullscreen_page_Key";
	final static String FULLSCREEN_IMGSRCORIGINAL_KEY="fullscreen_imgsrcoriginal_key";
	final static String FULLSCREEN_IMGNEW_KEY="fullscreen_imgnew_key";
	final static String FULLSCREEN_LINK_KEY="fullscreen_link_key";
	final static String FULLSCREEN_DISPLAYURL_KEY="fullscreen_display_key";
	final static String FULLSCREEN_CLICKURL_KEY="fullscreen_click_key";

	/**
	 * FitSize keys; width and height are stored as decimal strings and parsed back by getPopAd.
	 */
	final static String FITSIZE_PAGE_KEY = "fitsize_page_key";
	final static String FITSIZE_WIDTH_KEY = "fitsize_width_key";
	final static String FITSIZE_HEIGHT_KEY = "fitsize_height_key";
	final static String FITSIZE_PVID_KEY = "fitsize_pvid";

	/**
	 * Both ad types write this key, so the last saved ad of either type sets it, but getPopAd
	 * reads it back only for FullScreen.
	 */
	final static String PUBLISHERID_KEY = "publisherId";

	/**
	 * The body is built on the caller's thread and the network work runs on a new thread, so this
	 * returns before any ad is cached. A JSONException while building skips the request entirely.
	 */
	static void requestPopAD(final Context context,final String publisherId, final String lid,final boolean isHtml, final PopAdType adType) {
		
		final JSONObject json = new JSONObject();
		try {
			json.put("appKey", publisherId);
			json.put("locationID", lid);
			
			// Optional fields are added only when non-empty, so unset values leave their keys out
			// of the request.
			if (!TextUtils.isEmpty(Util.expandDataOne)) {
				json.put("expandDataOne", Util.expandDataOne);
			}
			
			if (!TextUtils.isEmpty(Util.expandDataTwo)) {
				json.put("expandDataTwo", Util.expandDataTwo);
			}
			
			json.put("packagename", Util.getPackageName(context));
			json.put("vCode", Util.getClientVersionCode(context));
			json.put("vName", Util.getClientVersionDescription(context));
			json.put("MAC", Util.getMACAddress(context));
			json.put("IMEI", Util.getIMEI(context));
			json.put("IMSI", Util.getIMSI(context));
			json.put("brand", Util.getDeviceBrand());
			json.put("model", Util.getDeviceModel());
			json.put("manufacturer", Util.getDeviceManufacturer());
			json.put("androidVersion", Util.getVersionString());
			json.put("language", Util.getClientLanguage());
			json.put("resolution", Util.getClientResolution(context));
			json.put("density", Util.getClientDensity(context));
			json.put("netWork", Util.getConnectionType(context));
			json.put("sdkVersion", 202);
			
			// isHtml is sent as 1 or 0 under "html"; both prepare methods pass true.
			if (isHtml) {
				json.put("html", 1);
			} else {
				json.put("html", 0);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						// The request body is the hex form of the encrypted UTF-8 JSON. Any
						// failure in this thread, including the request itself, is printed and
						// nothing is cached.
						byte[] endata = Util.encryptInternal("XXXXXXXX", json
								.toString().getBytes("utf-8"));
						String data = Util.toHexString(endata);
						System.out.println(data);

						// The target URL comes from the list URLUtils returns for the current time
						// in milliseconds.
						URLListContent urls = URLUtils.getURLList(context,
								System.currentTimeMillis());

						String response = LogUtils.sendRequestJson(context,
								urls.popadurl, data);
						System.out.println("response" + response);
						// The caller's adType decides which key set the parsed reply is written
						// to.
						Ad.savePopAd(context, adType, response);
					} catch (Exception exp) {
						System.out.println("Ad" + exp.getMessage());
						exp.printStackTrace();
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void prepareSplashAd(Context context,String publisherId,String lid)
	{
		// The report is sent only when both app_id and app_secret stored under "dx" are non-empty.
		String appId = Util.getData(context, "dx", "app_id", "");
		String appSecret = Util.getData(context, "dx", "app_secret", "");
		if((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(appSecret))){
			LogUtils.sendReportXml(appId, "900031", appSecret, "900031.2900182");
		}
		
		try{
			System.out.println("准备开屏");
			PopAdObject popAdObject_fullScreen=Ad.getPopAd(context, PopAdType.FullScreen);
			// A cached link that is blank or the literal text "null" counts as no ad; for example,
			// a stored link of "null" triggers a new request. Any exception here, such as from a
			// null field, is swallowed and no request is made.
			if(TextUtils.isEmpty(popAdObject_fullScreen.link.trim()) || popAdObject_fullScreen.link.trim().equals("null"))
			{

				Ad.requestPopAD(context, publisherId, lid, true, PopAdType.FullScreen);
			}
		}
		catch(Exception exp){

		}
	}
	
	public static void prepareInterstitialAd(Context context,String publisherId,String lid){
		String appId = Util.getData(context, "dx", "app_id", "");
		String appSecret = Util.getData(context, "dx", "app_secret", "");
		if((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(appSecret))){
			LogUtils.sendReportXml(appId, "900031", appSecret, "900031.2900183");
		}
		// Unlike prepareSplashAd, this tests page rather than link and has no try/catch, so an
		// exception from the check reaches the caller.
		PopAdObject popAdObject_fitSize=Ad.getPopAd(context, PopAdType.FitSize);
		if(TextUtils.isEmpty(popAdObject_fitSize.page.trim()) || popAdObject_fitSize.page.trim().equals("null"))
		{
			Ad.requestPopAD(context, publisherId, lid, true, PopAdType.FitSize);
		}
	}


	
	static void clearPopAd(Context context,PopAdType adType)
	{
		try{
			// Only FitSize and FullScreen are handled, and clearing FitSize leaves the shared
			// publisherId key in place.
			if (adType.equals(PopAdType.FitSize))
			{
				Ad.saveValue(context, Ad.FITSIZE_PAGE_KEY, "");
				Ad.saveValue(context, Ad.FITSIZE_WIDTH_KEY, "");
				Ad.saveValue(context, Ad.FITSIZE_HEIGHT_KEY, "");
				Ad.saveValue(context, Ad.FITSIZE_PVID_KEY, "");
			}
			else if (adType.equals(PopAdType.FullScreen))
			{
				Ad.saveValue(context, Ad.FULLSCREEN_PVID_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_PAGE_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_IMGSRCORIGINAL_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_IMGNEW_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_LINK_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_DISPLAYURL_KEY, "");
				Ad.saveValue(context, Ad.FULLSCREEN_CLICKURL_KEY, "");
			}
		}catch(Exception ex){
		}
	}
	
	static void savePopAd(Context context,PopAdType adType,String jsonString)
	{
		try{
			// When parsing yields null, nothing is written and the previously cached ad stays.
			PopAdObject popAdObject = PopAd.parsePopAd(jsonString);
			if (popAdObject != null)
			{
				if (adType.equals(PopAdType.FitSize))
				{
					// FitSize has no download step, so it is cached as soon as parsing succeeds.
					try{
						Ad.saveValue(context, Ad.PUBLISHERID_KEY, popAdObject.publisherId);
						Ad.saveValue(context, Ad.FITSIZE_PVID_KEY, popAdObject.pvid);
						Ad.saveValue(context, Ad.FITSIZE_PAGE_KEY, popAdObject.page);
						Ad.saveValue(context, Ad.FITSIZE_WIDTH_KEY, String.valueOf(popAdObject.width));
						Ad.saveValue(context, Ad.FITSIZE_HEIGHT_KEY, String.valueOf(popAdObject.height));
					}
					catch(Exception ex){
					}
				}
				else if (adType.equals(PopAdType.FullScreen))
				{
					Ad.saveValue(context, Ad.PUBLISHERID_KEY, popAdObject.publisherId);
					
					// The download runs on the request thread before any full-screen key is
					// written.
					String imageName = Util.downloadImageByUrl(context, popAdObject.picSrcOriginal);
					
					// The ad is saved only after the image downloads, so a failed download
					// leaves the old ad whole. prepareSplashAd then requests again only if its link
					// is blank. A null name throws here, and the exception is swallowed.
					if(imageName.trim().length()>0)
					{
						Ad.saveValue(context, Ad.FULLSCREEN_PVID_KEY, popAdObject.pvid);
						Ad.saveValue(context, Ad.FULLSCREEN_PAGE_KEY, popAdObject.page);
						Ad.saveValue(context, Ad.FULLSCREEN_IMGSRCORIGINAL_KEY, popAdObject.picSrcOriginal);
						Ad.saveValue(context, Ad.FULLSCREEN_IMGNEW_KEY, imageName);
						Ad.saveValue(context, Ad.FULLSCREEN_LINK_KEY, popAdObject.link);
						Ad.saveValue(context, Ad.FULLSCREEN_DISPLAYURL_KEY, popAdObject.displayReportUrl);
						Ad.saveValue(context, Ad.FULLSCREEN_CLICKURL_KEY, popAdObject.clickReportUrl);
					}
				}
			}
		}catch(Exception ex){
		}
	}
	
	static PopAdObject getPopAd(Context context, PopAdType popType)
	{
		PopAdObject popAd = null;
		try{
			if (popType.equals(PopAdType.FullScreen))
			{
				// Each field comes from getValue, which gives "" for a missing key, so an ad that
				// was never saved reads as empty strings.
				popAd = new PopAdObject();
				popAd.publisherId = Ad.getValue(context, Ad.PUBLISHERID_KEY);
				popAd.pvid = Ad.getValue(context, Ad.FULLSCREEN_PVID_KEY);
				popAd.adType = popType;
				popAd.page = Ad.getValue(context, Ad.FULLSCREEN_PAGE_KEY);
				popAd.picSrcOriginal = Ad.getValue(context, Ad.FULLSCREEN_IMGSRCORIGINAL_KEY);
				popAd.picLocalPath = Ad.getValue(context, Ad.FULLSCREEN_IMGNEW_KEY);
				popAd.link = Ad.getValue(context, Ad.FULLSCREEN_LINK_KEY);
				popAd.displayReportUrl = Ad.getValue(context, Ad.FULLSCREEN_DISPLAYURL_KEY);
				popAd.clickReportUrl = Ad.getValue(context, Ad.FULLSCREEN_CLICKURL_KEY);
				
				
			}
			else if (popType.equals(PopAdType.FitSize))
			{
				popAd = new PopAdObject();
				popAd.pvid = Ad.getValue(context, Ad.FITSIZE_PVID_KEY);
				popAd.adType = popType;
				popAd.page = Ad.getValue(context, Ad.FITSIZE_PAGE_KEY);
				// Width and height are parsed only when page is non-empty, so after clearPopAd
				// they keep PopAdObject's defaults. If a stored size is not a number,
				// Integer.valueOf throws and the partly filled object is still returned.
				if (popAd.page.trim().length() != 0)
				{
					popAd.width = Integer.valueOf(Ad.getValue(context, Ad.FITSIZE_WIDTH_KEY));
					popAd.height = Integer.valueOf(Ad.getValue(context, Ad.FITSIZE_HEIGHT_KEY));
				}
			}
		}catch(Exception ex){
		}
		// The result is null only for a type other than FullScreen or FitSize.
		return popAd;
	}
	
	private static void saveValue(Context context,String key,String value){
		
		try{
			// Each call opens an editor and commits one key synchronously, and the boolean result
			// of commit is ignored.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit=sp.edit();
			edit.putString(key,value);
			edit.commit();
		}
		catch(Exception exp){
		}
	}
	
	private static String getValue(Context context,String key){
		String result="";
		
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key and any error both give "", so callers only test for emptiness.
			result=sp.getString(key, "");
		}
		catch(Exception exp){
			result="";
		}
		return result;
	}
	

	/**
	 * 将图片转换成Base64编码的字符串
	 */
	public static String imgToBase64(String imgPath) {
		Bitmap bitmap = null;
		// A null path makes endsWith throw, and an empty path leaves the bitmap null so compress
		// throws; both cases reach the catch and return null.
		if (imgPath != null && imgPath.length() > 0) {
			bitmap = readBitmap(imgPath);
		}
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			// The format follows the extension: .png and .gif are compressed as PNG, while .jpg
			// and anything else become JPEG, always at quality 100.
			if(imgPath.endsWith(".jpg")){
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}else if(imgPath.endsWith(".png")){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}else if(imgPath.endsWith(".gif")){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}else{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
			out.close();

			byte[] imgBytes = out.toByteArray();
			// Base64.DEFAULT inserts line breaks into long output.
			return Base64.encodeToString(imgBytes, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static Bitmap readBitmap(String imgPath) {
		try {
			// decodeFile returns null for a missing or undecodable file, and imgToBase64 then
			// fails inside its try and returns null.
			return BitmapFactory.decodeFile(imgPath);
		} catch (Exception e) {
			return null;
		}
	}
}
