/*
 * UI contract: load a list of entries with an interaction mode, then show it.
 */
package welrenex;

import java.util.List;

public interface SelectionView {

	void showItems(List<ListEntry> items, boolean interactive);

	void show();

}
