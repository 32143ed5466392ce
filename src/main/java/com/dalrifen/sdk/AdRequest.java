/*
 * A plain holder for what one banner request carries. RequestGeneralAd.sendRequest reads every
 * getter, puts most values into the query of requestURL, and sends userAgent as the User-Agent
 * header. Nothing is checked on set, and unset fields keep Java defaults (null, 0, 0.0, false),
 * which are sent as they are.
 */
package com.dalrifen.sdk;

import android.content.Context;

import java.util.List;

/**
 * What a banner request sends; RequestGeneralAd turns it into the request.
 */
public class AdRequest {
	private String androidAdId;
	private String appKey;
	private String userAgent;
	/**
	 * Sent as the ua2 query parameter, while userAgent goes into the header.
	 */
	private String userAgent2;
	private String locationID;
	/**
	 * String.valueOf sends a null gender as the text "null", and MALE or FEMALE as their names.
	 */
	private Gender gender;
	private int userAge;
	/**
	 * Joined with commas for the query; a null list is sent as an empty value, and ["shoes",
	 * "bags"] arrives encoded as shoes%2Cbags.
	 */
	private List<String> keywords;
	private double latitude;
	private double longitude;
	private int adspaceWidth;
	private int adspaceHeight;
	/**
	 * Sent as "true" or "false" beside the adspace width and height.
	 */
	private boolean adspaceStrict;
	/**
	 * The base URL that the query parameters are appended to; if it is null or unparsable, the
	 * request fails with RequestException.
	 */
	private String requestURL;

	/**
	 * The context is accepted but neither kept nor read, so every field starts at its default.
	 */
	public AdRequest(Context context) {
	}

	public String getAndroidAdId() { return androidAdId; }
	public void setAndroidAdId(String androidAdId) { this.androidAdId = androidAdId; }
	public String getAppKey() { return appKey; }
	public void setAppKey(String appKey) { this.appKey = appKey; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public String getUserAgent2() { return userAgent2; }
	public void setUserAgent2(String userAgent2) { this.userAgent2 = userAgent2; }
	public String getLocationID() { return locationID; }
	public void setLocationID(String locationID) { this.locationID = locationID; }
	public Gender getGender() { return gender; }
	public void setGender(Gender gender) { this.gender = gender; }
	public int getUserAge() { return userAge; }
	public void setUserAge(int userAge) { this.userAge = userAge; }
	public List<String> getKeywords() { return keywords; }
	public void setKeywords(List<String> keywords) { this.keywords = keywords; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public int getAdspaceWidth() { return adspaceWidth; }
	public void setAdspaceWidth(int adspaceWidth) { this.adspaceWidth = adspaceWidth; }
	public int getAdspaceHeight() { return adspaceHeight; }
	public void setAdspaceHeight(int adspaceHeight) { this.adspaceHeight = adspaceHeight; }
	public boolean getAdspaceStrict() { return adspaceStrict; }
	public void setAdspaceStrict(boolean adspaceStrict) { this.adspaceStrict = adspaceStrict; }
	public String getRequestURL() { return requestURL; }
	public void setRequestURL(String requestURL) { this.requestURL = requestURL; }
}
