/*
 * Robolectric tests of the banner path against an AdServer from stubs, checking the requests the
 * server logs and the BannerListener calls in order. They cover query contents, layout sizing,
 * no-ad and bad-answer handling, a local XML stream, refresh with pause and screen state, click
 * targets, and listener hand-over with release.
 */
package com.dalrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	static class Listener implements BannerListener {
		/**
		 * Copy-on-write, so the test can stream over the list while a callback adds to it without
		 * a ConcurrentModificationException.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();
		public void noAdFound() { calls.add("noAdFound"); }
		public void bannerShown(String ad) { calls.add("shown " + ad); }
		public void bannerClosed() { calls.add("closed"); }
		public void bannerClicked() { calls.add("clicked"); }
		public void adpageClosed() { calls.add("adpageClosed"); }
	}

	private AdServer server;
	private Activity activity;
	private Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		activity = TestSupport.visibleActivity();
	}

	/**
	 * Returns child 0, so it relies on the AdView holding its banner as its first child.
	 */
	private BannerAdView show(AdView adView) throws Exception {
		activity.setContentView(adView);
		assertTrue(TestSupport.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("shown "))));
		return (BannerAdView) adView.getChildAt(0);
	}

	private List<String> bannerRequests() {
		// Only banner calls; the other hits the server logs are left out.
		return server.hits.stream().filter(h -> h.startsWith("/banner?")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void adViewMadeInCodeFetchesAndShowsTheBanner() throws Exception {
		AdView adView = new AdView("banner-top", activity, "pub-1", false, false, listener);
		adView.setUserGender(Gender.FEMALE);
		adView.setUserAge(30);
		adView.setKeywords(Arrays.asList("shoes", "bags"));
		BannerAdView banner = show(adView);

		String request = bannerRequests().get(0);
		// The order of appKey, locationID, gender, age and keywords follows RequestGeneralAd's
		// builder, and the comma of "shoes,bags" shows up as %2C.
		assertTrue(request, request.contains("&appKey=pub-1&locationID=banner-top&gender=FEMALE&age=30&keywords=shoes%2Cbags&"));
		String pvid = listener.calls.get(0).substring("shown ".length());
		assertEquals(36, pvid.length());
		assertEquals(1, adView.getChildCount());
		// A width and height of 0 take the 50 dp branch of BannerAdView.
		assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f), banner.getLayoutParams().height);
		assertEquals(0, adView.getRefreshRate());
	}

	@Test
	public void adViewFromLayoutAttributesSendsItsAdspace() throws Exception {
		// The layout is looked up by name, so a renamed ad_view resource yields 0 and fails here.
		int layout = activity.getResources().getIdentifier("ad_view", "layout", activity.getPackageName());
		AdView adView = (AdView) LayoutInflater.from(activity).inflate(layout, null);
		adView.setAdListener(listener);
		BannerAdView banner = show(adView);

		// The publisher id pub-2 and the 320 by 50 adspace come from the layout's attributes.
		assertTrue(bannerRequests().get(0).contains("&appKey=pub-2&locationID=banner-top&"));
		assertTrue(bannerRequests().get(0).contains("&adspaceWidth=320&adspaceHeight=50&adspaceStrict=true&"));
		float density = activity.getResources().getDisplayMetrics().density;
		// The width is 320 dp turned into px with the same rounding as BannerAdView.
		assertEquals((int) (320 * density + 0.5f), banner.getLayoutParams().width);
	}

	@Test
	public void noAdOrBadAnswerGivesNoAdFoundAndNoUrlListGivesNothing() throws Exception {
		// An empty publisher id leads to nothing at all: no callback and no child after half a
		// second.
		AdView noList = new AdView("banner-top", activity, "", false, false, listener);
		activity.setContentView(noList);
		Thread.sleep(500);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(listener.calls.isEmpty());
		assertEquals(0, noList.getChildCount());

		// A location with no ad gives exactly one noAdFound.
		activity.setContentView(new AdView("no-such-location", activity, "pub-1", false, false, listener));
		assertTrue(TestSupport.waitFor(() -> listener.calls.equals(Arrays.asList("noAdFound"))));

		listener.calls.clear();
		// Text that is not XML fails parsing, which also ends in noAdFound rather than a crash.
		AdView local = new AdView("banner-top", activity, new ByteArrayInputStream("not xml".getBytes()), "pub-1", false, false);
		local.setAdListener(listener);
		activity.setContentView(local);
		assertTrue(TestSupport.waitFor(() -> listener.calls.equals(Arrays.asList("noAdFound"))));
	}

	@Test
	public void testDataStreamIsShownInsteadOfTheServer() throws Exception {
		// The HTML is escaped inside htmlString so that the DOM reads it as text.
		String xml = "<response type=\"banner\"><pvid>local-1</pvid><htmlString>&lt;b&gt;local&lt;/b&gt;</htmlString>"
				+ "<clickurl>https://shop.example/local</clickurl><refresh>0</refresh></response>";
		AdView adView = new AdView("banner-top", activity, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "pub-1", false, false);
		adView.setAdListener(listener);
		show(adView);
		assertEquals(Arrays.asList("shown local-1"), listener.calls);
		// The stream replaces the server, so not a single banner request is made.
		assertTrue(bannerRequests().isEmpty());
	}

	@Test
	public void refreshLoadsTheNextAdUntilPausedOrScreenOff() throws Exception {
		AdView adView = new AdView("banner-rotating", activity, "pub-1", false, false, listener);
		show(adView);
		// banner-rotating answers with refresh 1, so a new request follows about every second.
		assertEquals(1, adView.getRefreshRate());
		assertTrue(TestSupport.waitFor(() -> bannerRequests().size() >= 2));
		assertTrue(TestSupport.waitFor(() -> listener.calls.size() >= 2));
		// A new ad replaces the old view rather than stacking another child.
		assertEquals(1, adView.getChildCount());

		adView.pause();
		// Lets a request already in flight land before counting, so only later requests would show
		// as growth.
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		int paused = bannerRequests().size();
		// 1.5 s is longer than the 1 s refresh, so a running timer would have added a request.
		Thread.sleep(1500);
		assertEquals(paused, bannerRequests().size());

		adView.resume();
		assertTrue(TestSupport.waitFor(() -> bannerRequests().size() > paused));

		// The screen-off broadcast stops refresh like pause does, and USER_PRESENT below starts it
		// again.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(activity.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		int off = bannerRequests().size();
		Thread.sleep(1500);
		assertEquals(off, bannerRequests().size());

		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(TestSupport.waitFor(() -> bannerRequests().size() > off));
		// Stops the timer so it does not outlive the test.
		adView.pause();
	}

	@Test
	public void tapOpensTheClickUrlInTheAdPageOrTheBrowser() throws Exception {
		AdView adView = new AdView("banner-top", activity, "pub-1", false, false, listener);
		BannerAdView banner = show(adView);
		String pvid = listener.calls.get(0).substring("shown ".length());

		// By default the click opens the click URL with ACTION_VIEW outside the app.
		banner.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://shop.example/landing", browser.getDataString());

		adView.setInternalBrowser(true);
		banner.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
		assertEquals("banner", page.getStringExtra("from"));
		assertEquals(pvid, page.getStringExtra("pvid"));
		// Read by the literal "has_head", so this test only passes while SMADPage.HAS_HEAD_EXTRA
		// keeps that value.
		assertEquals(1, page.getIntExtra("has_head", 0));
		assertEquals("https://shop.example/landing", page.getStringExtra("REDIRECT_URI"));
		// Each performClick adds one clicked, after the single shown.
		assertEquals(Arrays.asList("shown " + pvid, "clicked", "clicked"), listener.calls);

		SMADPage adPage = Robolectric.buildActivity(SMADPage.class, page).setup().get();
		// The view with id 10 in SMADPage; its click must come back to the banner's listener as
		// adpageClosed.
		adPage.findViewById(10).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("adpageClosed", listener.calls.get(3));
	}

	@Test
	public void setAdListenerMovesTheBannerAndReleaseUnregistersTwice() throws Exception {
		AdView adView = new AdView("banner-top", activity, "pub-1", false, false, listener);
		BannerAdView banner = show(adView);
		Listener second = new Listener();
		// The new listener takes over the live banner: its click and the close broadcast go to
		// second, while the first listener keeps only its shown call.
		adView.setAdListener(second);
		banner.performClick();
		activity.sendBroadcast(new Intent("addetailclosedforbanner"));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Arrays.asList("clicked", "adpageClosed"), second.calls);
		assertEquals(1, listener.calls.size());

		adView.release();
		// A second release must not throw, and after release neither broadcast reaches the
		// listener, so the count stays at 2.
		adView.release();
		activity.sendBroadcast(new Intent("addetailclosedforbanner"));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(2, second.calls.size());
	}
}
