/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.dalrifen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADBroad extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
