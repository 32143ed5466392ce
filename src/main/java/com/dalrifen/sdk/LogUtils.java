/*
 * Sends SDK traffic over HttpURLConnection through one private helper, send, which POSTs when
 * given a body, GETs otherwise, and fails on any status but 200. Callers differ in how they handle
 * failure: sendRequestJson throws, while the tracking, log and report senders print the stack
 * trace and go on. sendLog and sendReportXml gather their data on the calling thread and do the
 * network work on a new thread each, whereas the other public methods block the caller.
 */
package com.dalrifen.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests, logs and reports that the SDK sends to its server.
 */
public class LogUtils {
	/**
	 * Fixed once, when LogUtils is initialised, from URLUtils.SERVER.
	 */
	private final static String REPORT_URL = URLUtils.SERVER + "/v10/android/report";

	/**
	 * Shares the LOGGING_ENABLED switch of Log.
	 */
	public static void i(String tag, String msg) {
		if (Log.LOGGING_ENABLED)
			android.util.Log.i(tag, msg);
	}

	/**
	 * POSTs data and returns the answer's body; throws on a non-200 answer or an I/O error.
	 */
	public static String sendRequestJson(Context context, String url, String data) throws IOException {
		// Blocks the caller, and Android refuses network work on the main thread, so this must run
		// on a worker thread.
		return send(url, "text/plain; charset=utf-8", data);
	}

	/**
	 * GETs a tracking URL; a failure is printed, not thrown.
	 */
	public static void sendReportHttpRequest(Context context, String url) {
		try {
			send(url, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs the pairs as a form to the URL list's logurl; a failure is printed, not thrown.
	 */
	public static void sendLogWithoutDeviceInfo(Context context, List<NameValuePair> params) {
		try {
			// Blocks on the network, which is why sendLog calls it on a thread of its own.
			URLListContent urls = URLUtils.getURLList(context, System.currentTimeMillis());
			send(urls.logurl, "application/x-www-form-urlencoded", URLEncodedUtils.format(params, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the log with the device's facts, on a thread of its own.
	 */
	public static void sendLog(final Context context, String action, String message) {
		// Built on the caller's thread, where the context is read; only the send moves to the new
		// thread, which receives the finished list.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("packagename", Util.getPackageName(context)));
		params.add(new BasicNameValuePair("vCode", String.valueOf(Util.getClientVersionCode(context))));
		params.add(new BasicNameValuePair("vName", Util.getClientVersionDescription(context)));
		params.add(new BasicNameValuePair("brand", Util.getDeviceBrand()));
		params.add(new BasicNameValuePair("model", Util.getDeviceModel()));
		params.add(new BasicNameValuePair("manufacturer", Util.getDeviceManufacturer()));
		params.add(new BasicNameValuePair("androidVersion", Util.getVersionString()));
		params.add(new BasicNameValuePair("language", Util.getClientLanguage()));
		params.add(new BasicNameValuePair("resolution", Util.getClientResolution(context)));
		params.add(new BasicNameValuePair("netWork", Util.getConnectionType(context)));
		// The thread is not joined, so sendLog returns before the log is sent and its outcome
		// never reaches the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendLogWithoutDeviceInfo(context, params);
			}
		}).start();
	}

	/**
	 * POSTs the four values as XML to the server's report URL, on a thread of its own.
	 */
	public static void sendReportXml(String appId, String eventId, String appSecret, String label) {
		final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><report><appid>" + appId + "</appid><eventid>"
				+ eventId + "</eventid><appsecret>" + appSecret + "</appsecret><label>" + label + "</label></report>";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					send(REPORT_URL, "text/xml; charset=utf-8", xml);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * POSTs body when it is given, else GETs; returns the answer's body.
	 */
	private static String send(String url, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and each read give up after 10 s with an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// A null body means GET: output is never enabled and contentType is ignored.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("utf-8"));
			}
		}
		// Any status other than 200, including 201 and 204, throws before the body is read.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream. The bytes are collected whole and decoded
			// once, so a multi-byte UTF-8 character split across two 1024-byte reads still decodes
			// correctly.
			while ((len = in.read(buf)) > 0) {
				bytes.write(buf, 0, len);
			}
			return bytes.toString("utf-8");
		}
	}
}
