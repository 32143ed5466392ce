/*
 * Gates the SDK's log calls on one static flag, LOGGING_ENABLED, which starts false and is read on
 * every call, so flipping it takes effect at once.
 */
package com.dalrifen.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The SDK's log, passed to android.util.Log while LOGGING_ENABLED.
 */
public class Log {
	public static boolean LOGGING_ENABLED = false;

	/**
	 * From the application properties: logging is on when the app is debuggable.
	 */
	public static boolean isLoggingEnabled(Context context) {
		// Only reports the debuggable flag; it never sets LOGGING_ENABLED, which callers must
		// assign themselves.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String tag, String msg) {
		if (LOGGING_ENABLED)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (LOGGING_ENABLED)
			android.util.Log.d(tag, msg);
	}

	public static void d(String msg) {
		d("ADSDK", msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (LOGGING_ENABLED)
			android.util.Log.e(tag, msg, t);
	}
}
