/*
 * Full-screen black overlay with a selectable list above an Ok/Cancel bar, which reports choices
 * through a ReflectiveMessenger. Callers pass items and a mode to showItems, then call show. In
 * non-interactive mode the buttons are hidden, and tapping an item or its checkbox sends that
 * entry's id with sendAction and hides the overlay. In interactive mode taps toggle the selection;
 * Ok sends the selected positions with sendSelection and Cancel calls sendCancel, each then hiding
 * the overlay.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class SelectionDialog implements SelectionView {
	private final SelectableListAdapter adapter;
	private final OverlayView overlay;
	private Button okButton;
	private Button cancelButton;

	public SelectionDialog(Context context, final ReflectiveMessenger messenger, Executor executor) {
		RelativeLayout container = new RelativeLayout(context);

		ListView list = new ListView(context);
		adapter = new SelectableListAdapter();
		list.setAdapter(adapter);

		okButton = new Button(context);
		cancelButton = new Button(context);

		okButton.setText("Ok");
		cancelButton.setText("Cancel");

		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.addView(okButton);
		buttonBar.addView(cancelButton);

		RelativeLayout.LayoutParams buttonBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The list's ABOVE rule refers to this id, so the two must stay equal.
		buttonBar.setId(88);
		container.addView(buttonBar, buttonBarParams);

		// the list fills the space above the button bar (id 88)
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addRule(RelativeLayout.ABOVE, 88);

		container.addView(list, rl);

		// The overlay's callback does nothing and returns null.
		this.overlay = new OverlayView(context, container, OverlayView.OverlayTouchMode.TOUCHABLE_NOT_TRANSPARENT, true, executor, new Callback<Void, Void>() {
			@Override
			public Void call(Void input) {
				return null;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: positions {0, 2} out of 5 items give entries 0 and 2 set true and a
				// count of 5. append accepts keys in any order, which matters because the set's
				// iteration order is not defined.
				SparseBooleanArray sba = new SparseBooleanArray();
				for (int id : adapter.getSelectedIds()) {
					sba.append(id, true);
				}

				messenger.sendSelection(adapter.getCount(), sba);
				overlay.hide();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messenger.sendCancel();
				overlay.hide();
			}
		});

		adapter.setSelectionListener(new Callback<Void, Integer>() {
			@Override
			public Void call(Integer which) {

				// In non-interactive mode a checkbox tap acts like an item click and sends the
				// row's entry id, narrowed from long to int.
				if (!adapter.isInteractive()) {
					messenger.sendAction((int) adapter.getItemId(which));
					overlay.hide();
				}

				return null;
			}
		});

		container.setBackgroundColor(Color.BLACK);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A copy read once; the toggle below decides from this snapshot.
				Set<Integer> selectedIds = adapter.getSelectedIds();

				if (!adapter.isInteractive()) {
					messenger.sendAction((int) id);
					overlay.hide();
					return;
				}
				if (!selectedIds.contains(position)) {
					adapter.select(position);
				} else {
					adapter.deselect(position);
				}

			}

		});

		// The overlay covers the whole screen from the top-left corner.
		this.overlay.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.overlay.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.overlay.setLeft(0);
		this.overlay.setTop(0);

	}

	@Override
	public void showItems(List<ListEntry> items, boolean interactive) {
		adapter.setItems(items, interactive);

		// The buttons appear only in interactive mode, where the selection has to be confirmed or
		// cancelled.
		if (!interactive) {
			cancelButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the overlay with the items last given.
	 */
	@Override
	public void show() {
		overlay.show();
	}

}
