/*
 * Holds the endpoint list that URLUtils.parseJsonContent reads from the server's "detail" object;
 * syncafter is the refresh interval in milliseconds.
 */
package com.dalrifen.sdk;

public class URLListContent {
	public  String burl;
	public  String purl;
	public  String rurl;
	public  String hsburl;
	public  String iurl;
	public  String logurl;//日志上报
	public  long syncafter;
	 public String popadurl;
	 public String djs;
	 public String feedbackurl;

}
