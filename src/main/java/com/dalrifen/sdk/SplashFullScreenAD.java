/*
 * Hands out the cached full-screen pop ad once and reports what happens to it. getSplashAD copies
 * the cached ad into a SplashADInfo and clears the cache. sendSplashADShowLog reports the
 * impression, requests the next ad in the background and deletes the shown image. clickSplashAD
 * reports the click and opens the target through doOpenUrl, which drops repeat opens. The calls
 * are meant to run in that order for each ad, and the shared context must be an Activity when an
 * in-app page is opened.
 */
package com.dalrifen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashFullScreenAD {

	private Context m_context;
	
	public SplashFullScreenAD(Context context){
		m_context = context;
	}
	
	/**
	 * Returns null when the device is offline or the cached ad has no local picture path.
	 */
	public SplashADInfo getSplashAD(String lid){
		SplashADInfo fullScreen = null;
		
		String app_id = Util.getData(m_context, "dx", "app_id", "");
        String app_secret = Util.getData(m_context, "dx", "app_secret", "");
        if(!TextUtils.isEmpty(app_id) && !TextUtils.isEmpty(app_secret)){
        	// The report is sent only when both app_id and app_secret are stored under "dx".
        	LogUtils.sendReportXml(app_id, "900031", app_secret, "900031.2900179");
        }
		
		if(Util.isNetworkAvailable(m_context)){
			PopAdObject popAdObject = Ad.getPopAd(m_context, PopAd.PopAdType.FullScreen);
			
			System.out.println("POPADOBJECT的src"+popAdObject.picSrcOriginal);
			
	        if(!TextUtils.isEmpty(popAdObject.picLocalPath)){
	        	fullScreen = new SplashADInfo();
	        	fullScreen.publisherId = popAdObject.publisherId;
	        	fullScreen.lid = lid;
	        	fullScreen.picLocalPath = popAdObject.picLocalPath;
	        	fullScreen.url = popAdObject.link;
	        	fullScreen.displayreporturl = popAdObject.displayReportUrl;
	        	fullScreen.clickreporturl = popAdObject.clickReportUrl;
	        	fullScreen.fullScreenId = popAdObject.pvid;
	        	
	        	// The cache is cleared only after copying, so each cached ad is handed out once.
	        	// Later calls return null until the requestPopAD call in sendSplashADShowLog
	        	// refills the cache.
	        	Ad.clearPopAd(m_context, PopAd.PopAdType.FullScreen);
	        }
	        
		}
		
		return fullScreen;
	}
	
	/**
	 * The click reports go out on a background thread while the URL opens at once on the calling
	 * thread, so opening never waits for reporting.
	 */
	public void clickSplashAD(SplashADInfo splashAD){
		
		String app_id = Util.getData(m_context, "dx", "app_id", "");
        String app_secret = Util.getData(m_context, "dx", "app_secret", "");
        if(!TextUtils.isEmpty(app_id) && !TextUtils.isEmpty(app_secret)){
        	LogUtils.sendReportXml(app_id, "900031", app_secret, "900031.2900181");
        }
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Several report URLs arrive joined by "～". A value without the separator yields a
				// one-element array, and empty pieces are not skipped here.
				String[] clickurls = splashAD.clickreporturl.split("～");
				for (String url : clickurls) {
					LogUtils.sendReportHttpRequest(m_context, url);
				}
			}
		}).start();
		
		doOpenUrl(splashAD.url, splashAD.fullScreenId);
	}
	
	public void sendSplashADShowLog(SplashADInfo fullScreen){
		
		String app_id = Util.getData(m_context, "dx", "app_id", "");
        String app_secret = Util.getData(m_context, "dx", "app_secret", "");
        if(!TextUtils.isEmpty(app_id) && !TextUtils.isEmpty(app_secret)){
        	LogUtils.sendReportXml(app_id, "900031", app_secret, "900031.2900180");
        }
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blank pieces are skipped, for example the middle piece of "a～～b".
				String[] displayurls = fullScreen.displayreporturl.split("～");
				for (String url : displayurls) {
					if(url.trim().length()>0){
						LogUtils.sendReportHttpRequest(m_context, url);
					}
				}
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action","popad-invoked"));
				params.add(new BasicNameValuePair("pvid",fullScreen.fullScreenId));
				LogUtils.sendLogWithoutDeviceInfo(m_context, params);
				
				System.out.println("appid"+fullScreen.publisherId);
				
				// Fetches the next full-screen ad with the saved publisherId and lid. Any failure
				// is swallowed, which leaves the cache empty, so the next getSplashAD returns
				// null.
				try {
					Ad.requestPopAD(m_context, 
							        fullScreen.publisherId, 
							        fullScreen.lid, 
							        false,
							        PopAd.PopAdType.FullScreen);
				} catch (Exception e) {
				}
			}
		}).start();
		
		// Runs on the calling thread right after the thread starts, so the picture must already be
		// on screen. Afterwards picLocalPath no longer names a file.
		try{
			File file = new File(fullScreen.picLocalPath);
			if(file.exists()){
				file.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shared by every doOpenUrl call on this instance, with no synchronization.
	 */
	private long lastOpenUrlTime = 0;

	private long openUrlInterval = 1000;
	private void doOpenUrl(String url,String pvid) {
		long currentTime = System.currentTimeMillis();
		LogUtils.i("AD_LOG_TAG", "currentTime "+currentTime+" lastOpenUrlTime "+lastOpenUrlTime);
		// Each attempt, even a dropped one, moves lastOpenUrlTime forward, so the window slides.
		// Example: opens at 5000 and 5600 give a gap of 600, so the second is dropped. A third at
		// 6400 measures 800 from 5600 and is dropped as well.
		if (currentTime - lastOpenUrlTime < openUrlInterval) {
			LogUtils.i("AD_LOG_TAG", "interval too small ,not show");
			lastOpenUrlTime = currentTime;
			return;
		} else {
			lastOpenUrlTime = currentTime;
		}

		@SuppressWarnings("unused")
		String clickType = "InApp";
		// An http(s) URL ending in ".mp4" goes to the system video viewer, and any other http(s)
		// URL goes to SMADPage. A non-http URL that is a Google Play link and does not start with
		// "apk:" opens Google Play, and anything else is ignored.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (url.endsWith(".mp4")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), "video/mp4");
				m_context.startActivity(i);
			} else {
				// The later cast requires m_context to be an Activity, or a ClassCastException is
				// thrown.
				Intent intent = new Intent(m_context, SMADPage.class);
				intent.putExtra("pvid", pvid);
				intent.putExtra("has_head", 1);
				intent.putExtra("REDIRECT_URI", url);
				intent.putExtra("location_id_key", "demo - test");
				intent.putExtra("from", "pop");

				// The click log is sent on its own thread, so the page starts without waiting for
				// it.
				new Thread(new Runnable() {
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("action","popad-clicked"));
							params.add(new BasicNameValuePair("pvid",pvid));
							LogUtils.sendLogWithoutDeviceInfo(m_context, params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

				((Activity) m_context).startActivityForResult(intent, 0);
			}
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			m_context.startActivity(intent);
		} else if (!url.startsWith("apk:") && Util.isGooglePlayLink(url)) {
			Util.launchGooglePlay(url, m_context);
		}
	}
}
