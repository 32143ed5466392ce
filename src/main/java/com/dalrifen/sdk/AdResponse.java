/*
 * One parsed banner answer, filled field by field by RequestGeneralAd.sendRequest and read by
 * BannerAdView.
 */
package com.dalrifen.sdk;

/**
 * One banner answer of the server.
 */
public class AdResponse {
	public boolean hasAd;
	public String pvid;
	public String html;
	public String clickUrl;
	public int refresh;

	/**
	 * Seconds until the next ad; 0 or less: no refresh.
	 */
	public int getRefresh() {
		return refresh;
	}
}
