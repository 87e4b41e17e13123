package welrenex;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Measures cached values in bytes, as the length of their Java serialized form.
 */
public class SizeCalculator {

	/**
	 * The serialized length of value, at least 1; a value that cannot be serialized counts as 1.
	 */
	public int sizeOf(Object value) {
		final long[] count = new long[1];
		// Bytes are counted, not kept, so measuring a large value costs no buffer.
		OutputStream counter = new OutputStream() {
			@Override
			public void write(int b) {
				count[0]++;
			}

			@Override
			public void write(byte[] b, int off, int len) {
				count[0] += len;
			}
		};
		try {
			ObjectOutputStream out = new ObjectOutputStream(counter);
			out.writeObject(value);
			// close flushes the stream's buffered block data, so the count includes every byte.
			out.close();
		} catch (IOException e) {
			// A non-serializable value throws NotSerializableException, an IOException, and lands
			// here.
			return 1;
		}
		// The size is clamped to 1..Integer.MAX_VALUE, so it is never zero or a negative overflow.
		return (int) Math.max(1, Math.min(Integer.MAX_VALUE, count[0]));
	}
}
