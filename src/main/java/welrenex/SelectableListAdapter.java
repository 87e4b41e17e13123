/*
 * List adapter that shows each entry's label with a checkbox and tracks which positions are
 * checked. setItems replaces the entries and the mode. getView builds rows whose checkboxes update
 * selectedIds and report the position through selectionListener. select and deselect let callers
 * change the selection from outside. In interactive mode a toggle also invalidates the list, so
 * every row is rebuilt from selectedIds.
 */
package welrenex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps selection by list position, not by entry id, so positions in selectedIds refer to the
 * current items list and are cleared when setItems replaces it.
 */
public class SelectableListAdapter extends BaseAdapter {
	private final static Logger log = LoggerFactory.getLogger(SelectableListAdapter.class);
	/**
	 * Positions are stored boxed. contains and remove called with an int position box it, because
	 * Set has no int overload.
	 */
	private final Set<Integer> selectedIds = new HashSet<Integer>();
	private List<ListEntry> items = new ArrayList<ListEntry>();
	private boolean interactive;
	/**
	 * Both checkbox handlers call this without a null check, so it has to be set before any row
	 * can be toggled.
	 */
	private Callback<Void, Integer> selectionListener;

	public void setSelectionListener(Callback<Void, Integer> selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public ListEntry getEntry(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the entry's id, not its position. SelectionDialog sends this id when an item is
		// picked outright.
		return items.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ListEntry item = items.get(position);

		// Builds a new row on every call and ignores convertView, so each checkbox listener
		// captures only its own position.
		RelativeLayout rl = new RelativeLayout(parent.getContext());

		TextView text = new TextView(parent.getContext());
		text.setText(item.getLabel());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addView(text, params);

		if (!interactive) {
			CheckBox checkBox = new CheckBox(parent.getContext());
			checkBox.setFocusable(false);
			// The initial check state comes from selectedIds, so a rebuilt row shows the current
			// selection.
			checkBox.setChecked(selectedIds.contains(position));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked) {
						selectedIds.add(position);
					} else {
						selectedIds.remove(position);
					}
					selectionListener.call(position);
				}
			});

			RelativeLayout.LayoutParams paramsR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			rl.addView(checkBox, paramsR);
		} else {
			CheckBox checkBox = new CheckBox(parent.getContext());
			checkBox.setFocusable(false);
			log.debug("settting checked " + selectedIds.contains(Integer.valueOf(position)));
			checkBox.setChecked(selectedIds.contains(position));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					log.debug("checked " + isChecked);
					if (isChecked) {
						selectedIds.add(position);
					} else {
						selectedIds.remove(position);
					}
					selectionListener.call(position);
					// Invalidating rebuilds every row, which keeps all checkboxes in step after a
					// toggle.
					notifyDataSetInvalidated();
				}
			});

			RelativeLayout.LayoutParams paramsR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			rl.addView(checkBox, paramsR);
		}
		return rl;
	}

	public Set<Integer> getSelectedIds() {
		// Returns a copy, so later selection changes do not alter what the caller holds.
		return new HashSet<Integer>(selectedIds);
	}

	public void setItems(List<ListEntry> items, boolean interactive) {
		// Copies the list, so the caller's later edits do not change what is shown.
		this.items = new ArrayList<ListEntry>(items);
		selectedIds.clear();
		this.interactive = interactive;
		notifyDataSetChanged();
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void select(int position) {
		// Adding a position that is already selected leaves the set unchanged. Either way, the
		// rows are rebuilt to match.
		selectedIds.add(position);
		notifyDataSetInvalidated();
	}

	public void deselect(int position) {
		selectedIds.remove(position);
		notifyDataSetInvalidated();
	}

}
