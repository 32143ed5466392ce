/*
 * Turns a pop-ad JSON answer into a PopAdObject, or null; the kind of ad, PopAdType, is not set
 * here.
 */
package com.dalrifen.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopAd {
	public enum PopAdType {
		FullScreen, FitSize
	}

	/**
	 * Reads the pop-ad answer; null when it holds no ad or is not JSON.
	 */
	public static PopAdObject parsePopAd(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Any ResponseCode other than "0" gives null. A missing ResponseCode, detail,
			// publisherId or pvid throws JSONException and also gives null, while the optional
			// fields fall back to "" or 0.
			if (!jsonObject.getString("ResponseCode").equals("0"))
				return null;
			JSONObject detail = jsonObject.getJSONObject("detail");
			PopAdObject popAd = new PopAdObject();
			popAd.publisherId = detail.getString("publisherId");
			popAd.pvid = detail.getString("pvid");
			popAd.page = detail.optString("page");
			popAd.picSrcOriginal = detail.optString("imgsrc");
			popAd.link = detail.optString("link");
			popAd.displayReportUrl = join(detail.optJSONArray("displayreporturl"));
			popAd.clickReportUrl = join(detail.optJSONArray("clickreporturl"));
			popAd.width = detail.optInt("width");
			popAd.height = detail.optInt("height");
			return popAd;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Joins the array's strings with "～", so ["a","b"] gives "a～b"; a missing array gives "".
	 */
	private static String join(JSONArray urls) throws JSONException {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; urls != null && i < urls.length(); i++) {
			joined.append(i > 0 ? "～" : "").append(urls.getString(i));
		}
		return joined.toString();
	}
}
