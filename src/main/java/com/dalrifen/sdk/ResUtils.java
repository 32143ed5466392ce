/*
 * Holds the close button picture as a Base64 string and decodes such strings into Bitmaps.
 */
package com.dalrifen.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ResUtils {
	/**
	 * The close button's picture, a Base64 PNG: a placeholder, a solid dark red rounded box with the white word "Close".
	 */
	public static final String closeBtnImgString = "iVBORw0KGgoAAAANSUhEUgAAADgAAAAcCAYAAAA0u3w+AAAC20lEQVR4Xu1YS0sbURTOj2j/gWh8iyAq4mPlH4jowoUK7ly6FjWi4soH4l78BS7ciWK0eQ4tTZoYi5PEBBpMbdLJaNI8T+859k7jzFCGUigz7Qcfeu45ufd+55x7Q67N1gChufmVu6XFyfjObbfLjGASyrRntnfU0KhJwRu73cECJZ0Pm40SatETV9cJNivrikhXU9NrtzUqp6aE2mx05rROa5BpQ4F4oWidViDTZmP/5DUO6zCPAtWDluIfFcihHv+bNCzQ29MDd9vb8Hh9DbViEWqlEpTSacheXCgxphXo6+uDx0gE6uUyJLa2QBgZAf/AAITn5iB7fq7EmVbgp8ND2nhqf1/ja6RGYFsbxNbWoHB7S1UviCLE19dpnMeEpqZACgSgms9DRZIg53JBZH7+5xytrSAuLcHTzQ3UCgWaI+Z00rh6fT0aEoitiHg7Pq7xNVItML6xQTYmyM+6IH10RDaJ/BFTTCZpLLqwQJ0Snp2Frx6P4hdXV8mfOT4mf+rggGxxeVmzvh4NCaxXKjSpt7tb42skB7cx2whhbIxs/IvAcR6DVcPWD05MgLerSzMnVh/Bk4uJojnYuDpWj4YE/m4FsS0Rno4Osj2dnWTjOI8RV1ao9RD1ahXkUIiqqMzBLjM9YNLV6+vRkEB+BpN7expfIzm4XUwkyP5VBZFYOazg3c4O+Uv394rvWyr1PMfoqGY9IzQkENviKRqlbOK5EoaHwd/fD+GZGcienSlxHNzGrxUEJgjPj3IG2Rw8Bi+VD9PT4OvtheDkJPkxMdzPz/HnkxPwDw5CYGiIzqskCJp96tGQQCR+DyZ3d5+FshbDc1PKZCB3eanEcHDb095OVcEN0y0ai0F8c/PFLYrtmLu6ggq7RfEmlXw+eO9wvFj74+IiyMEgVGUZyg8P8OX0lJKi3qMeDQs0K/8LNDv/gZ9Llv/Ba/UnC8s/Oln+2ZDD0g+/HFZ8uv8O27dpKmmcnyQAAAAASUVORK5CYII=";

	/**
	 * Decodes with Base64.DEFAULT, which tolerates line breaks. Bad Base64 throws
	 * IllegalArgumentException, and bytes that are not an image make BitmapFactory return null,
	 * which callers must handle.
	 */
	public static Bitmap stringtoBitmap(String string) {
		byte[] bytes = Base64.decode(string, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
