package com.dalrifen.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ResUtils {
	/**
	 * The close button's picture, a Base64 PNG: a placeholder, one solid dark red circle.
	 */
	public static final String closeBtnImgString = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAZ0lEQVR42u3X0Q0AEAxFUeN0/yGsxQCiQbV94kl83/NFW8prp4o07aZEXTGncTPCGjZBbse3EF7xZUQqwDuuIqLiU8TfgOj4gCCAAALSAXwJIQDp3zEnIpihFGIsh1hMYFYziOXU83TtCtMIIs3rhwAAAABJRU5ErkJggg==";

	public static Bitmap stringtoBitmap(String string) {
		byte[] bytes = Base64.decode(string, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
