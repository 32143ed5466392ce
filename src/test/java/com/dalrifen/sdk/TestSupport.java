/*
 * Keeps one AdServer for the whole test JVM, handed to the SDK through the dalrifen.sdk.server
 * system property, and polls conditions while driving Robolectric's main looper.
 */
package com.dalrifen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewRootImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.AdServer;

/**
 * Starts the stand-in ad server once and points the SDK at it; waits while the main looper runs.
 */
class TestSupport {
	private static AdServer server;

	/**
	 * synchronized, so that concurrent first calls create only one server; every later call just
	 * clears its records.
	 */
	static synchronized AdServer server() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which base then reports.
			server = new AdServer(0, "stubs/inventory.properties");
			System.setProperty("dalrifen.sdk.server", server.base);
		}
		server.hits.clear();
		server.configRequests.clear();
		return server;
	}

	/** An activity whose window is shown: Robolectric leaves that to the window manager, played here. */
	static Activity visibleActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		return activity;
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass runs 20 ms of main looper time, checks the condition, then sleeps 20 ms so
		// background threads can progress; 500 passes of 20 ms give the 10 s bound.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
