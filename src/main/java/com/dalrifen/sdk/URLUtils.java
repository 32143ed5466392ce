/*
 * Fetches the SDK's endpoint list and caches it in the default SharedPreferences. The raw JSON is
 * stored with its fetch time and syncafter interval. getURLList returns the cached copy and
 * refreshes it in the background once the interval has passed, or fetches synchronously when
 * nothing is cached. parseHttpContent is the only writer and saves only after a successful parse,
 * so a bad response keeps the earlier cache. syncUrlList fetches with an HttpClient POST and
 * syncUrlListForUrl with an HttpURLConnection GET.
 */
package com.dalrifen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {
	public static final String URLLIST_CONTENT_KEY = "url_list_content";//保存链接列表的键
	public static final String URLLIST__TIME_KEY = "url_list_notification_time";//保存链接列表的同步时间戳的键
	public static final String URLLIST_ASYNC_AFTER_TIME_KEY = "url_list_sync_after_time";//保存链接列表的同步间隔的键
	/**
	 * Read once when the class loads; the default applies when the property is unset.
	 */
	public final static String SERVER = System.getProperty("dalrifen.sdk.server", "http://sdk.adconfig.example");//服务器, 由系统属性 dalrifen.sdk.server 指定
	public final static String URL_LIST_REQUEST_URL = SERVER + "/v10/android/config";//获取链接列表的接口
	
	@SuppressWarnings("deprecation")
	public static void saveURLListContent(String urllist_content,Context context){
		SharedPreferences.Editor editor;
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
		editor.putString(URLLIST_CONTENT_KEY, urllist_content);
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static String getURLListContent(Context context){
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(URLLIST_CONTENT_KEY, null);
	}
	
	@SuppressWarnings("deprecation")
	public static void saveNotificationRequestTimeStamp(long time,Context context){
		SharedPreferences.Editor editor;
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
		editor.putLong(URLLIST__TIME_KEY, time);
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static long getNotificationRequestTimeStamp(Context context){
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of -1 means nothing was ever fetched. With a real currentTime the gap then
		// exceeds any stored interval.
		return sp.getLong(URLLIST__TIME_KEY, -1);
	}
	
	@SuppressWarnings("deprecation")
	public static void saveSyncAterTimeStamp(long time,Context context){
		SharedPreferences.Editor editor;
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
		editor.putLong(URLLIST_ASYNC_AFTER_TIME_KEY, time);
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static long getSyncAterTimeStamp(Context context){
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved interval, a refresh is allowed after 60000 ms.
		return sp.getLong(URLLIST_ASYNC_AFTER_TIME_KEY, 60000);
	}
	
	/**
	 * Times are in milliseconds from currentTimeMillis. Example: fetched at 100000 with syncafter
	 * 60000. At 150000 the gap is 50000, so the result is false; at 160000 it is true.
	 */
	public static boolean checkShouldRequestNotification(Context context,long currentTime){
		boolean shouldrequest = false;
		long notification = getNotificationRequestTimeStamp(context);
		long syncafter = getSyncAterTimeStamp(context);
		long diffTime = currentTime - notification;
		if(diffTime >= syncafter){
			shouldrequest = true;
		}else{
			shouldrequest = false;
		}
		return shouldrequest;
	}
	
	/**
	 * With isCampaign false, the network is never used; the result is the parsed cache, or null
	 * when nothing is cached.
	 */
	public static URLListContent getURLList(Context context,long currentTime,boolean isCampaign){
		if(isCampaign){
			return getURLList(context, currentTime);
		}else{
			String localUrlListContent = getURLListContent(context);
			if(localUrlListContent != null){
				return parseJsonContent(localUrlListContent);
			}
			return null;
		}
	}

	/**
	 * Returns null for a non-200 status or any exception, including the RequestException from
	 * parseHttpContent. The connection manager is shut down in every case.
	 */
	private static URLListContent syncUrlList(Context context){
		URLListContent response = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		// The user agent is the default string, then "||", then APP_KEY.
		HttpProtocolParams.setUserAgent(httpclient.getParams(), Util.getDefaultUserAgentString(context) + "||" + Util.APP_KEY);
		
		
		String url = URL_LIST_REQUEST_URL+"?publisherID="+Util.APP_KEY;
		HttpPost httpPost = new HttpPost(url);
		System.out.println("url:"+url);		
		try{
			HttpResponse httpResponse = httpclient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				response = parseHttpContent(inputStream,context);
			}else{
				response = null;
			}
		}
		catch(Exception e){
			System.out.println("可能出现错误在URLUtils"+e.getMessage());
		}
		finally{
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}
	
	/**
	 * Parses and caches exactly like syncUrlList; errors are printed and give null.
	 */
	public static URLListContent syncUrlListForUrl(Context context){
		URLListContent response = null;
		String url = URL_LIST_REQUEST_URL+"?publisherID="+Util.APP_KEY;
		HttpURLConnection urlConnection = null;
		try {
			URL stringUrl = new URL(url);
			urlConnection = (HttpURLConnection) stringUrl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpStatus.SC_OK) {
				InputStream inputStream = urlConnection.getInputStream();
				response = parseHttpContent(inputStream,context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * A stale cache is still returned at once, and the refresh result reaches callers only on a
	 * later call, through the preferences. The timestamp changes only after a successful fetch, so
	 * every call made before the refresh finishes starts another thread.
	 */
	public static URLListContent getURLList(final Context context,long currentTime){
		String localUrlListContent = getURLListContent(context);
		
		if(localUrlListContent != null){
			boolean shouldRequestNotification = checkShouldRequestNotification(context,currentTime);
			if(shouldRequestNotification){
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						syncUrlList(context);
					}
				});
				thread.start();
			}
			return parseJsonContent(localUrlListContent);
		}else{
			return syncUrlList(context);
		}
	}
	
	/**
	 * Reads the whole body into memory and decodes it as UTF-8. The content, the current time and
	 * syncafter are saved only when the parse succeeds. Any failure is rethrown as
	 * RequestException.
	 */
	private static URLListContent parseHttpContent(InputStream inputStream,Context context) throws RequestException{
		URLListContent response = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(inputStream);
			ByteArrayOutputStream byteos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = bis.read(buf)) > 0) {
				byteos.write(buf, 0, len);
			}
			byte[] content = byteos.toByteArray();
			String s = new String(content,"utf-8");
			response = parseJsonContent(s);
			if(response != null){
				saveURLListContent(s, context);
				saveNotificationRequestTimeStamp(System.currentTimeMillis(), context);
				saveSyncAterTimeStamp(response.syncafter, context);
			}
			byteos.close();
			byteos = null;
			buf = null;
		} catch (Exception e) {
			throw new RequestException("Cannot parse Response", e);
		} catch (Throwable t) {
			throw new RequestException("Cannot read Response", t);
		}
		return response;
	}
	
	/**
	 * Returns null when ResponseCode is not "0" or when any of the ten detail fields is missing or
	 * mistyped, because the getters throw JSONException.
	 */
	private static URLListContent parseJsonContent(String string){
		URLListContent response = new URLListContent();
		try{
			JSONObject jsonObject = new JSONObject(string);
			String responseCode = jsonObject.getString("ResponseCode");
			if(responseCode.equals("0")){
				JSONObject detail = jsonObject.getJSONObject("detail");
				response.burl = detail.getString("burl");
				response.purl = detail.getString("purl");
				response.rurl = detail.getString("rurl");
				response.hsburl = detail.getString("hsburl");
				response.iurl = detail.getString("iurl");
				response.logurl = detail.getString("logurl");
				// Saved by parseHttpContent and compared against elapsed milliseconds in
				// checkShouldRequestNotification.
				response.syncafter = detail.getLong("syncafter");
				 response.popadurl = detail.getString("popadurl");
				 response.djs = detail.getString("djs");
				 response.feedbackurl = detail.getString("feedbackurl");
			}else{
				response = null;
				return null;
			}
		}catch(JSONException e){
			response = null;
			System.out.println("URLUtils的parseJsonContent"+e.getMessage());
			e.printStackTrace();
		}
		
		return response;
	}
}
