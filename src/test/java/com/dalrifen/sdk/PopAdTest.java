/*
 * Drives the SDK's pop-ad flow end to end in Robolectric against the local AdServer.
 * Ad.prepareSplashAd or Ad.prepareInterstitialAd sends a request, and the answer is stored as a
 * PopAdObject that Ad.getPopAd reads back. SplashFullScreenAD then hands the stored splash out
 * once, reports its display and opens its link on a click. The server's hits list is the shared
 * record that every test reads, and setUp empties it, so counts such as popAdRequests start from
 * zero. The SDK works off the main thread, so checks poll with TestSupport.waitFor or sleep before
 * they count.
 */
package com.dalrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalrifen.sdk.PopAd.PopAdType;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PopAdTest {
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// One server serves every test in the JVM; this call only empties its records, so hits
		// from an earlier test never leak in.
		server = TestSupport.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private long popAdRequests() {
		// AdServer records a pop-ad request as "/popad " followed by the decrypted request body,
		// so the trailing space keeps other paths from being counted.
		return server.hits.stream().filter(h -> h.startsWith("/popad ")).count();
	}

	private PopAdObject prepareSplash(String lid) throws Exception {
		Ad.prepareSplashAd(activity, "pub-1", lid);
		// clickReportUrl stays empty until a splash is stored, so polling on it waits for the
		// background request; the callers then expect the picture to be on disk already.
		assertTrue(TestSupport.waitFor(() -> !Ad.getPopAd(activity, PopAdType.FullScreen).clickReportUrl.isEmpty()));
		return Ad.getPopAd(activity, PopAdType.FullScreen);
	}

	private boolean hit(String hit) throws Exception {
		// Log and report hits end with a space and their body, so callers must pass the exact
		// "path?query " form (with the trailing space) or the match never succeeds.
		return TestSupport.waitFor(() -> server.hits.contains(hit));
	}

	@Test
	public void prepareSplashAdRequestsAndStoresTheSplashOnce() throws Exception {
		PopAdObject splash = prepareSplash("splash-main");
		// The first hit is the pop-ad request, because setUp cleared the list and config fetches
		// go to configRequests instead.
		String request = server.hits.get(0);
		assertTrue(request, request.contains("\"appKey\":\"pub-1\",\"locationID\":\"splash-main\""));
		// A splash request asks for the HTML page with "html":1, and AdServer returns the page
		// only for 1, which is why splash.page is filled.
		assertTrue(request, request.endsWith("\"html\":1}"));
		assertEquals("pub-1", splash.publisherId);
		assertEquals("https://shop.example/splash", splash.link);
		assertEquals("<html><body>Splash page</body></html>", splash.page);
		assertEquals(server.base + "/img/splash.png", splash.picSrcOriginal);
		assertTrue(new File(splash.picLocalPath).length() > 0);
		// The server sends the two display report URLs as a JSON array; the SDK stores them joined
		// by a fullwidth tilde, with /report/display first and /report/display2 second.
		assertEquals(server.base + "/report/display?pvid=" + splash.pvid + "～" + server.base + "/report/display2?pvid=" + splash.pvid,
				splash.displayReportUrl);

		Ad.prepareSplashAd(activity, "pub-1", "splash-main");
		// A second prepare for a location that already has a stored splash sends nothing; the
		// sleep gives any stray request time to arrive before the count.
		Thread.sleep(300);
		assertEquals(1, popAdRequests());
	}

	@Test
	public void prepareInterstitialAdStoresPageAndSize() throws Exception {
		Ad.prepareInterstitialAd(activity, "pub-1", "interstitial-main");
		// Interstitials are stored under FitSize with their size; height stays 0 until the answer
		// is stored, so it serves as the ready signal (the answer here is 300 by 250).
		assertTrue(TestSupport.waitFor(() -> Ad.getPopAd(activity, PopAdType.FitSize).height != 0));
		PopAdObject interstitial = Ad.getPopAd(activity, PopAdType.FitSize);
		assertEquals("<html><body>Interstitial</body></html>", interstitial.page);
		assertEquals(300, interstitial.width);
		assertEquals(250, interstitial.height);

		Ad.prepareInterstitialAd(activity, "pub-1", "interstitial-main");
		Thread.sleep(300);
		assertEquals(1, popAdRequests());
	}

	@Test
	public void getSplashADHandsOnTheStoredSplashOnceAndNeedsANetwork() throws Exception {
		PopAdObject stored = prepareSplash("splash-main");
		SplashFullScreenAD splashAD = new SplashFullScreenAD(activity);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Without an active network, getSplashAD gives null even though a splash is stored; the
		// saved NetworkInfo is put back so that the next call can succeed.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(splashAD.getSplashAD("splash-main"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		SplashADInfo info = splashAD.getSplashAD("splash-main");
		assertEquals(stored.pvid, info.fullScreenId);
		assertEquals("pub-1", info.publisherId);
		assertEquals("splash-main", info.lid);
		assertEquals(stored.picLocalPath, info.picLocalPath);
		assertEquals(stored.link, info.url);
		assertEquals(stored.clickReportUrl, info.clickreporturl);
		// Handing the splash out empties the stored link, so a second getSplashAD for the same
		// location gives null.
		assertEquals("", Ad.getPopAd(activity, PopAdType.FullScreen).link);
		assertNull(splashAD.getSplashAD("splash-main"));
	}

	@Test
	public void showLogReportsLogsRequestsTheNextSplashAndDeletesThePicture() throws Exception {
		prepareSplash("splash-main");
		SplashADInfo info = new SplashFullScreenAD(activity).getSplashAD("splash-main");
		// Showing the splash deletes its picture, fires both display reports and a popad-invoked
		// log, then requests the next splash in the background.
		new SplashFullScreenAD(activity).sendSplashADShowLog(info);
		assertFalse(new File(info.picLocalPath).exists());
		assertTrue(hit("/report/display?pvid=" + info.fullScreenId + " "));
		assertTrue(hit("/report/display2?pvid=" + info.fullScreenId + " "));
		assertTrue(hit("/log action=popad-invoked&pvid=" + info.fullScreenId));
		// Two requests in all: the one from prepareSplash and the follow-up sent after the show.
		assertTrue(TestSupport.waitFor(() -> popAdRequests() == 2));
		// reduce keeps the last element, i.e. the newest pop-ad request; unlike the first request,
		// it asks with "html":0.
		String next = server.hits.stream().filter(h -> h.startsWith("/popad ")).reduce((a, b) -> b).get();
		assertTrue(next, next.contains("\"appKey\":\"pub-1\"") && next.endsWith("\"html\":0}"));
	}

	@Test
	public void clickReportsAndOpensTheLinkByItsKindOncePerSecond() throws Exception {
		prepareSplash("splash-main");
		SplashADInfo info = new SplashFullScreenAD(activity).getSplashAD("splash-main");
		SplashFullScreenAD splashAD = new SplashFullScreenAD(activity);
		// A plain web link sends the click report and the popad-clicked log, then opens SMADPage
		// for a result with from=pop and has_head=1.
		splashAD.clickSplashAD(info);
		assertTrue(hit("/report/click?pvid=" + info.fullScreenId + " "));
		assertTrue(hit("/log action=popad-clicked&pvid=" + info.fullScreenId));
		assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
		assertEquals("pop", page.getStringExtra("from"));
		assertEquals(info.fullScreenId, page.getStringExtra("pvid"));
		assertEquals(1, page.getIntExtra("has_head", 0));
		assertEquals("https://shop.example/splash", page.getStringExtra("REDIRECT_URI"));

		// A repeat click on the same SplashFullScreenAD opens nothing; the clicks that follow use
		// fresh instances so that they are not held back.
		splashAD.clickSplashAD(info);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A link ending in .mp4 opens as a view intent typed video/mp4, not in SMADPage.
		info.url = "https://shop.example/clip.mp4";
		new SplashFullScreenAD(activity).clickSplashAD(info);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals(info.url, video.getDataString());

		// Other schemes, such as market:, go out as a plain view of the URL.
		info.url = "market://details?id=com.shop";
		new SplashFullScreenAD(activity).clickSplashAD(info);
		assertEquals(info.url, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void eachCallSendsItsReportOnlyWithDxCredentials() throws Exception {
		prepareSplash("splash-main");
		// With no app_id and app_secret in the "dx" preferences, no /v10/android/report hit is
		// sent.
		assertTrue(server.hits.stream().noneMatch(h -> h.startsWith("/v10/android/report")));

		activity.getSharedPreferences("dx", Context.MODE_PRIVATE).edit().putString("app_id", "app").putString("app_secret", "secret").commit();
		// Every report shares this prefix with event id 900031; only the label's digits after
		// "900031." differ, one value per call below.
		String report = "/v10/android/report <?xml version=\"1.0\" encoding=\"utf-8\"?><report><appid>app</appid><eventid>900031</eventid>"
				+ "<appsecret>secret</appsecret><label>900031.";
		Ad.prepareSplashAd(activity, "pub-1", "splash-main");
		assertTrue(hit(report + "2900182</label></report>"));
		Ad.prepareInterstitialAd(activity, "pub-1", "interstitial-main");
		assertTrue(hit(report + "2900183</label></report>"));
		SplashFullScreenAD splashAD = new SplashFullScreenAD(activity);
		SplashADInfo info = splashAD.getSplashAD("splash-main");
		assertTrue(hit(report + "2900179</label></report>"));
		splashAD.sendSplashADShowLog(info);
		assertTrue(hit(report + "2900180</label></report>"));
		splashAD.clickSplashAD(info);
		assertTrue(hit(report + "2900181</label></report>"));
	}

	@Test
	public void failedRequestOrPictureDownloadKeepsTheStoredSplash() throws Exception {
		PopAdObject stored = prepareSplash("splash-main");
		// Rewriting the saved URL list points popadurl at /missing, which the server answers with
		// 404.
		URLUtils.saveURLListContent(URLUtils.getURLListContent(activity).replace("/popad", "/missing"), activity);
		Ad.requestPopAD(activity, "pub-1", "splash-main", true, PopAdType.FullScreen);
		assertTrue(hit("/missing 404"));
		Thread.sleep(200);
		// A failed request leaves the stored splash as it was.
		assertEquals(stored.pvid, Ad.getPopAd(activity, PopAdType.FullScreen).pvid);

		// clearPopAd empties the store, so the next prepare is not skipped; the URL list is then
		// pointed back at /popad.
		Ad.clearPopAd(activity, PopAdType.FullScreen);
		URLUtils.saveURLListContent(URLUtils.getURLListContent(activity).replace("/missing", "/popad"), activity);
		Ad.prepareSplashAd(activity, "pub-1", "splash-nopicture");
		// This location's picture answers 404, and a splash whose picture can't be downloaded is
		// not stored, so link, path and pvid all stay empty.
		assertTrue(hit("/img/missing.png 404"));
		Thread.sleep(200);
		PopAdObject noPicture = Ad.getPopAd(activity, PopAdType.FullScreen);
		assertEquals("", noPicture.link);
		assertEquals("", noPicture.picLocalPath);
		assertEquals("", noPicture.pvid);
	}
}
