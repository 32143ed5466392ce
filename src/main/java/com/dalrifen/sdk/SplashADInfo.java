/*
 * Public-field holder for one splash entry's ids, local picture path and URLs.
 */
package com.dalrifen.sdk;

public class SplashADInfo {
	public String lid;
	public String picLocalPath;
	public String publisherId;
	public String url;
	public String displayreporturl;
	public String clickreporturl;
	public String fullScreenId;
}
