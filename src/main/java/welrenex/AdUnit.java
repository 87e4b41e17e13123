/*
 * Serializable description of an ad unit: its size and minimum size, key, tags, rank, retry
 * counts, enabled flag, delay and timeout. Every value is set in the constructor and is only read
 * back afterwards. Equality and the hash code use the height alone, so two units that differ in
 * everything except height are equal and collide as map keys.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdUnit implements Serializable {

	private static final long serialVersionUID = -4358485432175755322L;
	private final int delayMs;
	private final int rank;
	private final int width;
	private final int height;
	private final List<Integer> tags;
	private final String key;
	private final int minWidth;
	private final int minHeight;
	private int maxRetries = 100;
	private final int timeoutMs;
	private int retries = 100;
	private final boolean enabled;

	public AdUnit(int width, int height, String key, int minWidth, int minHeight, List<Integer> tags, int rank, int retries, int maxRetries, boolean enabled, int delayMs, int timeoutMs) {
		this.delayMs = delayMs;
		this.timeoutMs = timeoutMs;
		this.enabled = enabled;
		this.retries = retries;
		this.maxRetries = maxRetries;
		// Copies the tags so later changes to the caller's list do not reach this unit; a null
		// list throws NullPointerException here.
		this.tags = new ArrayList<Integer>(tags);
		this.minHeight = minHeight;
		this.width = width;
		this.key = key;
		this.height = height;
		this.minWidth = minWidth;
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<Integer> getTags() {
		// Returns a fresh copy each time, so callers cannot change the stored tags.
		return new ArrayList<Integer>(tags);
	}

	public String getKey() {
		return key;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public int getRetries() {
		return retries;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getDelayMs() {
		return delayMs;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int hashCode() {
		// Hashes the height's decimal string, which stays consistent with equals comparing height
		// only.
		return String.valueOf(getHeight()).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AdUnit) {
			AdUnit other = (AdUnit) o;
			return other.getHeight() == getHeight();
		}
		return false;
	}
}
