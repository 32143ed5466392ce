/*
 * Builds an AdResponse from XML, either fetched by GET from the request's URL or taken from a
 * stream given at construction, which then replaces the network entirely. Every failure on the
 * way, whether HTTP status, parsing or number format, becomes one RequestException.
 */
package com.dalrifen.sdk;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the server for a banner, or reads the same XML answer from local test data.
 */
public class RequestGeneralAd {
	private String locationID;
	/**
	 * Set only by the stream constructor; when non-null, sendRequest neither reads the AdRequest
	 * nor opens a connection.
	 */
	private InputStream xml;

	public RequestGeneralAd(String locationID) {
		this.locationID = locationID;
	}

	public RequestGeneralAd(InputStream xml) {
		this.xml = xml;
	}

	public AdResponse sendRequest(AdRequest request) throws RequestException {
		try {
			InputStream in = xml;
			if (in == null) {
				// Parameters appear in this order, so a query reads
				// ...&appKey=...&locationID=...&gender=...; the tests match on that order.
				Uri.Builder uri = Uri.parse(request.getRequestURL()).buildUpon()
						.appendQueryParameter("androidAdId", request.getAndroidAdId())
						.appendQueryParameter("appKey", request.getAppKey())
						.appendQueryParameter("locationID", request.getLocationID())
						.appendQueryParameter("gender", String.valueOf(request.getGender()))
						.appendQueryParameter("age", String.valueOf(request.getUserAge()))
						.appendQueryParameter("keywords", request.getKeywords() == null ? "" : TextUtils.join(",", request.getKeywords()))
						.appendQueryParameter("latitude", String.valueOf(request.getLatitude()))
						.appendQueryParameter("longitude", String.valueOf(request.getLongitude()))
						.appendQueryParameter("adspaceWidth", String.valueOf(request.getAdspaceWidth()))
						.appendQueryParameter("adspaceHeight", String.valueOf(request.getAdspaceHeight()))
						.appendQueryParameter("adspaceStrict", String.valueOf(request.getAdspaceStrict()))
						.appendQueryParameter("ua2", request.getUserAgent2());
				HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
				connection.setRequestProperty("User-Agent", request.getUserAgent());
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// A non-200 status becomes an IOException, and so a RequestException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode());
				in = connection.getInputStream();
			}
			// Parses the body into a DOM; the tags below are looked up anywhere beneath the root.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			AdResponse response = new AdResponse();
			// A missing type attribute reads as "" and so counts as having an ad.
			response.hasAd = !"noAd".equals(root.getAttribute("type"));
			response.pvid = text(root, "pvid");
			response.html = text(root, "htmlString");
			response.clickUrl = text(root, "clickurl");
			String refresh = text(root, "refresh");
			// Trimmed before parsing, so " 30 " gives 30. An absent or empty tag gives 0, and text
			// such as "abc" fails the whole request.
			response.refresh = TextUtils.isEmpty(refresh) ? 0 : Integer.parseInt(refresh.trim());
			return response;
		} catch (Exception e) {
			// With the stream constructor, locationID is null, so the message names null.
			throw new RequestException("Cannot read the banner answer for " + locationID, e);
		}
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		// Takes the first matching element in document order; a missing tag gives null.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}
}
