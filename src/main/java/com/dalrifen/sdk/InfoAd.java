/*
 * Holds InfoItem, the memberless type that InfoCallBack.success hands over.
 */
package com.dalrifen.sdk;

public class InfoAd {
	public static class InfoItem {
	}
}
