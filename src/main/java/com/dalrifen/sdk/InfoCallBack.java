/*
 * Two outcomes of an info-ad request: fail, or success with its item.
 */
package com.dalrifen.sdk;

/**
 * The app implements it; SdkHandler calls it.
 */
public interface InfoCallBack {
	public void fail();

	public void success(InfoAd.InfoItem item);
}
