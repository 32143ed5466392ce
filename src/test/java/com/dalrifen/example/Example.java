/*
 * Runs the SDK end to end under Robolectric against an AdServer from stubs. It points the SDK at
 * the server through a system property and shows a banner in a visible activity. It then prepares,
 * reads, reports and clicks a splash ad, printing each result.
 */
package com.dalrifen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewRootImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalrifen.sdk.Ad;
import com.dalrifen.sdk.AdView;
import com.dalrifen.sdk.BannerListener;
import com.dalrifen.sdk.SplashADInfo;
import com.dalrifen.sdk.SplashFullScreenAD;

import stubs.AdServer;

/**
 * The part that an app and Android play, with Robolectric as the host and the stand-in ad server
 * of stubs/ as the server. Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(0, "stubs/inventory.properties");
		// Set before any SDK call, so that every request made below can see it.
		System.setProperty("dalrifen.sdk.server", server.base);

		// The app's activity; Android's window manager shows its window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);

		final boolean[] shown = {false};
		AdView adView = new AdView("banner-top", activity, "pub-demo", false, true, new BannerListener() {
			public void noAdFound() { System.out.println("banner: noAdFound"); }
			public void bannerShown(String ad) { System.out.println("banner: bannerShown " + ad); shown[0] = true; }
			public void bannerClosed() { System.out.println("banner: bannerClosed"); }
			public void bannerClicked() { System.out.println("banner: bannerClicked"); }
			public void adpageClosed() { System.out.println("banner: adpageClosed"); }
		});
		activity.setContentView(adView);
		// At most 500 rounds of 20 ms, about 10 s. Each round runs due main-looper work and also
		// sleeps in real time, so network sends on their own threads, such as LogUtils', get time
		// to finish.
		for (int i = 0; i < 500 && !shown[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}

		// A splash is prepared at one start and shown at the next.
		Ad.prepareSplashAd(activity, "pub-demo", "splash-main");
		Thread.sleep(2000);
		SplashFullScreenAD splash = new SplashFullScreenAD(activity);
		SplashADInfo info = splash.getSplashAD("splash-main");
		System.out.println("splash: pvid " + info.fullScreenId + ", picture " + info.picLocalPath + ", link " + info.url);
		splash.sendSplashADShowLog(info);
		splash.clickSplashAD(info);
		// The intent that clickSplashAD started, recorded by Robolectric rather than launched.
		Intent page = shadowOf(activity).getNextStartedActivity();
		System.out.println("splash: landing page " + page.getComponent().getShortClassName() + " opens " + page.getStringExtra("REDIRECT_URI"));
		Thread.sleep(1000);
		server.stop();
	}
}
