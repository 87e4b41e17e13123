package welrenex;

/**
 * One option of a select list shown in place of the WebView's own list box: its label, whether it
 * can be chosen, and its id.
 */
public class ListEntry {

	private final String label;
	private final boolean enabled;
	private final int id;

	public ListEntry(String label, boolean enabled, int id) {
		this.label = label;
		this.enabled = enabled;
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the label alone, so anything that shows items by their text shows the label.
	 */
	@Override
	public String toString() {
		return label;
	}
}
