/*
 * Checks URLUtils, which fetches, saves and resyncs the URL list for the stored publisher id, and
 * LogUtils, which sends logs and reports, against the local AdServer. Config requests land in
 * configRequests as "METHOD publisherID=..." and log or report hits land in hits; setUp clears
 * both through TestSupport.server(). getURLList takes the current time as an argument, so tests
 * move the clock by passing later values.
 */
package com.dalrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class URLUtilsAndLogsTest {
	private AdServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		context = RuntimeEnvironment.getApplication();
		Util.updatePublisherID(context, "pub-1");
	}

	@Test
	public void urlListIsFetchedSavedAndSyncedOnlyAfterSyncafter() throws Exception {
		long now = System.currentTimeMillis();
		// With no list saved yet, the first call fetches one by POST and returns it.
		URLListContent list = URLUtils.getURLList(context, now);
		assertEquals(server.base + "/banner", list.burl);
		assertEquals(server.base + "/log", list.logurl);
		assertEquals(3600000, list.syncafter);
		assertEquals(Arrays.asList("POST publisherID=pub-1"), server.configRequests);

		// One minute later is still within syncafter (3600000 ms, one hour), so the saved list
		// comes back with no request; the sleep lets any stray background sync show up before the
		// count.
		assertEquals(list.popadurl, URLUtils.getURLList(context, now + 60000).popadurl);
		Thread.sleep(300);
		assertEquals(1, server.configRequests.size());

		// Past syncafter, the saved list triggers a second config request that arrives
		// asynchronously, hence the wait.
		URLUtils.getURLList(context, now + 3600000 + 60000);
		assertTrue(TestSupport.waitFor(() -> server.configRequests.size() == 2));
	}

	@Test
	public void answerWithoutListOrNotJsonGivesNullAndNothingSaved() {
		// An empty publisher id gets a ResponseCode 1 answer with no list, so nothing is returned
		// and nothing is saved.
		Util.updatePublisherID(context, "");
		assertNull(URLUtils.getURLList(context, System.currentTimeMillis()));
		assertNull(URLUtils.getURLListContent(context));

		// Saved text that is not JSON gives null when the list is read with the third argument
		// false.
		URLUtils.saveURLListContent("not json", context);
		assertNull(URLUtils.getURLList(context, System.currentTimeMillis(), false));
	}

	@Test
	public void savedListOnlyWithoutCampaignAndSyncWithGet() {
		// With false and nothing saved, getURLList gives null without contacting the server.
		assertNull(URLUtils.getURLList(context, System.currentTimeMillis(), false));
		assertTrue(server.configRequests.isEmpty());

		// syncUrlListForUrl fetches the list with GET and saves it, so the next read with false
		// finds it.
		assertEquals(server.base + "/popad", URLUtils.syncUrlListForUrl(context).popadurl);
		assertEquals(Arrays.asList("GET publisherID=pub-1"), server.configRequests);
		assertEquals(server.base + "/popad", URLUtils.getURLList(context, System.currentTimeMillis(), false).popadurl);
	}

	@Test
	public void logsAndReportsReachTheServer() throws Exception {
		List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("action", "popad-invoked"),
				new BasicNameValuePair("pvid", "p 1"));
		LogUtils.sendLogWithoutDeviceInfo(context, params);
		// No wait is needed: the hit is already there when sendLogWithoutDeviceInfo returns, and
		// values are form-encoded, so "p 1" arrives as p+1.
		assertTrue(server.hits.contains("/log action=popad-invoked&pvid=p+1"));

		// sendLog adds packagename and vCode after the given action and message, and it arrives
		// asynchronously.
		LogUtils.sendLog(context, "Pop_Up_Web_Load_URL", "load url x");
		assertTrue(TestSupport.waitFor(() -> server.hits.stream().anyMatch(h -> h.startsWith(
				"/log action=Pop_Up_Web_Load_URL&message=load+url+x&packagename=" + context.getPackageName() + "&vCode="))));

		LogUtils.sendReportXml("app", "900031", "secret", "900031.2900182");
		assertTrue(TestSupport.waitFor(() -> server.hits.contains("/v10/android/report <?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<report><appid>app</appid><eventid>900031</eventid><appsecret>secret</appsecret><label>900031.2900182</label></report>")));

		// The report URL is sent with an empty body, hence the trailing space in the recorded hit.
		LogUtils.sendReportHttpRequest(context, server.base + "/report/display?pvid=p1");
		assertTrue(server.hits.contains("/report/display?pvid=p1 "));

		// sendRequestJson returns the answer body, which is "ok" for /log.
		assertEquals("ok", LogUtils.sendRequestJson(context, server.base + "/log", "data"));
	}

	@Test
	public void failedSendsThrowOnlyFromSendRequestJson() {
		try {
			// Only sendRequestJson throws IOException on a 404; the other senders below return
			// quietly.
			LogUtils.sendRequestJson(context, server.base + "/missing", "data");
			fail();
		} catch (IOException expected) {
		}
		LogUtils.sendReportHttpRequest(context, server.base + "/missing");
		Util.updatePublisherID(context, "");
		LogUtils.sendLogWithoutDeviceInfo(context, Arrays.<NameValuePair>asList(new BasicNameValuePair("action", "a")));
		// After the publisher id is emptied, no /log hit appears at all.
		assertTrue(server.hits.stream().noneMatch(h -> h.startsWith("/log")));
	}
}
