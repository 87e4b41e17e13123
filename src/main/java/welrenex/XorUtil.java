/*
 * XORs the bytes of one string against a repeating key string and returns the result encoded by
 * Base64Codec with all whitespace stripped.
 */
package welrenex;

public class XorUtil {

	public static String xorString(String a, String b) {
		return bytesToString(xorBytes(a.getBytes(), b.getBytes()));
	}

	/**
	 * The key repeats by index modulo b.length; an empty b throws ArithmeticException unless a is
	 * empty.
	 */
	public static byte[] xorBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i % b.length]);
		}
		return result;
	}

	public static String bytesToString(byte[] bytes) {
		String str = new String(Base64Codec.encode(bytes));
		return str.replaceAll("\\s", "");
	}

}
