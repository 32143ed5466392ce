/*
 * Callbacks through which the SDK tells the app about one banner's life, from no ad to shown,
 * clicked and closed.
 */
package com.dalrifen.sdk;

/**
 * Banner callbacks; the app implements it.
 */
public interface BannerListener {
	public void noAdFound();

	public void bannerShown(String ad);

	public void bannerClosed();

	public void bannerClicked();

	public void adpageClosed();
}
