/*
 * Checks SMADPage, the SDK's web page activity, by starting it with the intents the SDK builds and
 * reaching into its views by child position. The root holds a top bar and a content group; the
 * content group holds the web view, a no-network panel and an on-page close button. WebViewClient,
 * WebChromeClient and download listener callbacks are invoked by hand through Robolectric shadows.
 * Their effects are read back as loaded URLs, started activities, broadcasts and server hits.
 * setUp first stores a publisher id and fetches the URL list, because the log URL and the djs
 * script come from that list.
 */
package com.dalrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SMADPageTest {
	private static final String URL = "https://shop.example/landing";
	private AdServer server;
	private SMADPage page;
	private ViewGroup topBar;
	private WebView webView;
	private ViewGroup noNetwork;
	private ImageView closeOnPage;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		Util.updatePublisherID(RuntimeEnvironment.getApplication(), "pub-1");
		URLUtils.getURLList(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
	}

	private void start(Intent intent) {
		page = Robolectric.buildActivity(SMADPage.class, intent).setup().get();
		// The child indexes follow the order in which SMADPage builds its layout; changing that
		// order breaks every lookup here.
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		topBar = (ViewGroup) root.getChildAt(0);
		ViewGroup content = (ViewGroup) root.getChildAt(1);
		webView = (WebView) content.getChildAt(0);
		noNetwork = (ViewGroup) content.getChildAt(1);
		closeOnPage = (ImageView) content.getChildAt(2);
	}

	/**
	 * These are the extras the SDK puts on the intent: "from" becomes part of the close
	 * broadcast's action, and objid comes back as that broadcast's objectid extra.
	 */
	private Intent asTheSdkStartsIt(String from, int hasHead) {
		return new Intent(RuntimeEnvironment.getApplication(), SMADPage.class).putExtra("from", from).putExtra("pvid", "pv-1")
				.putExtra("objid", "banner-1").putExtra("has_head", hasHead).putExtra("REDIRECT_URI", URL);
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	private Intent lastBroadcast() {
		// Broadcasts collect on the application for the whole test; the last one is the close
		// broadcast.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void pageLoadsWithItsTitleLogsRunsDjsAndClosesWithABroadcast() throws Exception {
		start(asTheSdkStartsIt("banner", 1));
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, topBar.getVisibility());
		assertEquals(View.GONE, closeOnPage.getVisibility());
		// Opening the page logs showdetail-start, with pushid set to the "from" value.
		assertTrue(TestSupport.waitFor(() -> server.hits.contains("/log action=showdetail-start&pushid=banner")));

		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Shop");
		// The received title goes into the top bar's second child.
		assertEquals("Shop", ((TextView) topBar.getChildAt(1)).getText().toString());

		client().onPageFinished(webView, URL);
		// When the page finishes loading, it runs the djs script from the URL list, with its |||
		// placeholder replaced by pvid=pv-1.
		assertEquals("javascript:new Image().src='" + server.base + "/report/djs?pvid=pv-1';", shadowOf(webView).getLastLoadedUrl());
		assertTrue(TestSupport.waitFor(() -> server.hits.contains("/log action=showdetail-done&pvid=pv-1")));

		// The top bar's close button has view id 10.
		ImageView close = page.findViewById(10);
		assertNotNull(close.getDrawable());
		close.performClick();
		// The action is "addetailclosedfor" followed by the "from" value, here banner.
		assertEquals("addetailclosedforbanner", lastBroadcast().getAction());
		assertEquals("banner-1", lastBroadcast().getStringExtra("objectid"));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void withoutHeadTheCloseButtonSitsWhereAskedAndBackCloses() {
		// Without a head, the top bar is hidden and the close button sits on the page; "RB" aligns
		// it to the parent's right and bottom.
		start(asTheSdkStartsIt("pop", 0).putExtra("close_btn_location", "RB"));
		assertEquals(View.GONE, topBar.getVisibility());
		assertEquals(View.VISIBLE, closeOnPage.getVisibility());
		assertNotNull(closeOnPage.getDrawable());
		int[] rules = ((RelativeLayout.LayoutParams) closeOnPage.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// Back closes the page the same way and broadcasts with the pop suffix.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("addetailclosedforpopad", lastBroadcast().getAction());
		assertTrue(page.isFinishing());
	}

	@Test
	public void browserIntentOpensItsUri() {
		// A plain ACTION_VIEW intent with no SDK extras just loads its data URI.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/viewed")));
		assertEquals("https://shop.example/viewed", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsTheMessageAndReloadLoadsAgain() {
		start(asTheSdkStartsIt("banner", 1));
		// A load error swaps the web view for the no-network panel, which shows a fixed message.
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", URL);
		assertEquals(View.VISIBLE, noNetwork.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals("网络信号不佳，无法打开网页", ((TextView) noNetwork.getChildAt(0)).getText().toString());

		// The panel's second child hides the panel and reloads the last URL.
		noNetwork.getChildAt(1).performClick();
		assertEquals(View.GONE, noNetwork.getVisibility());
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void downloadIsEnqueuedLoggedAndClosesThePage() throws Exception {
		start(asTheSdkStartsIt("banner", 1));
		// A download is handed to DownloadManager, closes the page and logs downstartindetailpage;
		// in this log, pushid comes before action.
		shadowOf(webView).getDownloadListener().onDownloadStart("https://shop.example/files/app.apk", "ua", "", "application/octet-stream", 10);
		DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertEquals(Uri.parse("https://shop.example/files/app.apk"), shadowOf(shadowOf(manager).getRequest(0)).getUri());
		assertTrue(page.isFinishing());
		assertTrue(TestSupport.waitFor(() -> server.hits.contains("/log pushid=banner&action=downstartindetailpage")));
	}

	@Test
	public void onlyHttpLinksStayInThePage() {
		start(asTheSdkStartsIt("banner", 1));
		// Non-http schemes are taken over and opened with an outside view intent.
		assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=com.shop"));
		assertEquals("market://details?id=com.shop", shadowOf(page).getNextStartedActivity().getDataString());

		// http(s) links are taken over as well, but they load in the same web view and start no
		// activity.
		assertTrue(client().shouldOverrideUrlLoading(webView, "https://shop.example/next"));
		assertEquals("https://shop.example/next", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
