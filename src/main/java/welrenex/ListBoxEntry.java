package welrenex;

/**
 * A list entry read from the WebView's InvokeListBox container, whose enabled flag is an int
 * (non-zero means enabled).
 */
public class ListBoxEntry extends ListEntry {

	public ListBoxEntry(String label, int enabled, int id) {
		// Any non-zero value counts as enabled, negatives included.
		super(label, enabled != 0, id);
	}
}
