package welrenex;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 through {@link android.util.Base64}. Strings are read and written as UTF-8.
 */
public final class Base64Codec {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private Base64Codec() {
	}

	/**
	 * Android's default form: padded, with a line break after every 76 characters and at the end,
	 * which XorUtil strips.
	 */
	public static byte[] encode(final byte[] data) {
		return Base64.encode(data, Base64.DEFAULT);
	}

	/**
	 * The UTF-8 bytes of the value, encoded on one line without line breaks.
	 */
	public static String encode(final String value) {
		return new String(Base64.encode(value.getBytes(UTF_8), Base64.NO_WRAP), UTF_8);
	}

	/**
	 * Decodes the value (line breaks and spaces are skipped) and reads the bytes as UTF-8. Input
	 * that is not base64 throws IllegalArgumentException.
	 */
	public static String decode(final String value) {
		return new String(Base64.decode(value, Base64.DEFAULT), UTF_8);
	}
}
