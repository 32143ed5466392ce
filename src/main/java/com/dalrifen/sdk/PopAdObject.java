/*
 * A plain record of one pop ad, filled by PopAd.parsePopAd except for adType and picLocalPath,
 * which it leaves unset.
 */
package com.dalrifen.sdk;

import com.dalrifen.sdk.PopAd.PopAdType;

/**
 * One splash (FullScreen) or interstitial (FitSize) ad. Report URLs are lists joined by "～".
 */
public class PopAdObject {
	public String publisherId;
	public String pvid;
	public PopAdType adType;
	public String page;
	public String picSrcOriginal;
	public String picLocalPath;
	public String link;
	public String displayReportUrl;
	public String clickReportUrl;
	public int width;
	public int height;
}
