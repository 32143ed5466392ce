/*
 * Reports whether SDK setup failed or succeeded; neither callback carries any data.
 */
package com.dalrifen.sdk;

/**
 * The app implements it; SdkHandler calls it.
 */
public interface InitCallBack {
	public void fail();

	public void success();
}
