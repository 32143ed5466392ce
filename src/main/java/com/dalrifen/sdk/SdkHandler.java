/*
 * Handler that runs SDK result callbacks on the handler's thread: what 0 calls fail() and what 1
 * calls success. msg.obj must be a ResBean (its infoItem goes to success) or an InitCallBack; any
 * other what or obj, or a null callback, is ignored.
 */
package com.dalrifen.sdk;

import android.os.Handler;
import android.os.Message;

public class SdkHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (msg.obj != null) {
				if (msg.obj instanceof ResBean) {
					ResBean res = (ResBean) msg.obj;
					if (res.infoCallBack != null)
						res.infoCallBack.fail();
				} else if (msg.obj instanceof InitCallBack) {
					InitCallBack initCallback = (InitCallBack) msg.obj;
					if (initCallback != null) {
						initCallback.fail();
					}
				}
			}
			break;
		case 1:
			if (msg.obj != null) {
				if (msg.obj instanceof ResBean) {
					ResBean res = (ResBean) msg.obj;
					if (res.infoCallBack != null)
						res.infoCallBack.success(res.infoItem);
				} else if (msg.obj instanceof InitCallBack) {
					InitCallBack initCallback = (InitCallBack) msg.obj;
					if (initCallback != null) {
						initCallback.success();
					}
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Pairs the item with its callback so a single message can carry both to success().
	 */
	class ResBean {
		InfoAd.InfoItem infoItem;
		InfoCallBack infoCallBack;
	}
}
