package com.dalrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Checks two SDK helpers under native graphics. SdkHandler routes each message by its what (1
 * calls success, 0 calls fail) and by the kind of its object: an InitCallBack, or a ResBean that
 * carries an InfoCallBack and the item to pass it. Ad.imgToBase64 re-encodes a picture file as
 * Base64.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkHandlerAndImageTest {
	@Test
	public void handlerCallsSuccessForWhatOneAndFailForWhatZero() {
		final List<String> calls = new ArrayList<>();
		final InfoAd.InfoItem item = new InfoAd.InfoItem();
		InitCallBack init = new InitCallBack() {
			public void fail() { calls.add("init fail"); }
			public void success() { calls.add("init success"); }
		};
		SdkHandler handler = new SdkHandler();
		SdkHandler.ResBean res = handler.new ResBean();
		res.infoItem = item;
		res.infoCallBack = new InfoCallBack() {
			public void fail() { calls.add("info fail"); }
			public void success(InfoAd.InfoItem got) { calls.add("info success " + (got == item)); }
		};
		handler.obtainMessage(1, init).sendToTarget();
		handler.obtainMessage(0, init).sendToTarget();
		handler.obtainMessage(1, res).sendToTarget();
		handler.obtainMessage(0, res).sendToTarget();
		// A message with no object and one with what 2 call nothing, so the expected list holds
		// only four entries.
		handler.obtainMessage(1).sendToTarget();
		handler.obtainMessage(2, init).sendToTarget();
		// The queued messages run only when the main looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("init success", "init fail", "info success true", "info fail"), calls);
	}

	@Test
	public void imgToBase64ReencodesPngAndJpgAndGivesNullForNoPicture() throws Exception {
		byte[] png = Base64.decode(Ad.imgToBase64("stubs/splash.png"), Base64.DEFAULT);
		Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The PNG decodes back to its 64 by 96 size, so re-encoding keeps its dimensions.
		assertEquals(64, decoded.getWidth());
		assertEquals(96, decoded.getHeight());

		File jpg = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			decoded.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		byte[] jpeg = Base64.decode(Ad.imgToBase64(jpg.getPath()), Base64.DEFAULT);
		// A JPEG input stays JPEG: the decoded result starts with the JPEG marker bytes FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		File text = File.createTempFile("notes", ".png");
		Files.write(text.toPath(), "no picture".getBytes());
		// A file that does not decode as a picture gives null, whatever its extension.
		assertNull(Ad.imgToBase64(text.getPath()));
	}
}
