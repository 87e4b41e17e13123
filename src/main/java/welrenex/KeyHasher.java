package welrenex;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a cache key of any text (a URL, a queue name) into a name that is safe as a file name:
 * the hex MD5 digest of its UTF-8 bytes. The digest is one-way, so keys cannot be decoded.
 */
public class KeyHasher implements Converter<String, String> {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * A new MessageDigest is made on each call because one instance must not be shared between
	 * threads.
	 */
	@Override
	public String encode(String key) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
		// Gives 16 digest bytes, so the name is always 32 lowercase hex characters.
		byte[] digest = md5.digest(key.getBytes(UTF_8));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// The 0xf mask undoes sign extension: byte 0xff shifts to -1, and -1 & 0xf is 15,
			// which prints as 'f'.
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	@Override
	public String decode(String hashed) {
		// Always throws.
		throw new UnsupportedOperationException("hashed keys cannot be decoded");
	}
}
