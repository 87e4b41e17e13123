package welrenex;

/**
 * Bounds of a disk cache directory: the most files and the most bytes it keeps. When a write goes
 * over either, the least recently written files are deleted.
 */
public class CacheLimit {
	private final int maxEntries;
	private final long maxBytes;

	/**
	 * Room for 5000 entries and 10 MB.
	 */
	public CacheLimit() {
		this.maxEntries = 5000;
		// The 10L keeps the product a long: 10 * 1024 * 1024 = 10,485,760 bytes.
		this.maxBytes = 10L * 1024 * 1024;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public long getMaxBytes() {
		return maxBytes;
	}
}
