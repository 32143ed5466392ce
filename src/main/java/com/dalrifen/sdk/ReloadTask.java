/*
 * A TimerTask whose run happens on the Timer's background thread, not the main thread, and calls
 * AdView.loadNextAd.
 */
package com.dalrifen.sdk;

import java.util.TimerTask;

/**
 * Loads the next ad of its AdView when the refresh time is up.
 */
public class ReloadTask extends TimerTask {
	private final AdView adView;

	public ReloadTask(AdView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		adView.loadNextAd();
	}
}
