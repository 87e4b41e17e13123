package welrenex;

import java.nio.charset.Charset;

/**
 * Stores text as its UTF-8 bytes.
 */
public class StringSerializer implements Converter<byte[], String> {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	@Override
	public String decode(byte[] serialized) {
		// null passes through both ways, so a missing entry stays missing.
		return serialized == null ? null : new String(serialized, UTF_8);
	}

	@Override
	public byte[] encode(String object) {
		return object == null ? null : object.getBytes(UTF_8);
	}
}
