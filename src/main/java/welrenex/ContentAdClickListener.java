/*
 * Click handler on the shared content view that marks the current ad as clicked by setting
 * AD_CLICKED to "true" in its states.
 */
package welrenex;

import android.view.View;

class ContentAdClickListener implements View.OnClickListener {
	
	final ContentAdListener listener;
	final PropertyStates states;
	
	ContentAdClickListener(ContentAdListener outer, PropertyStates x) {
		
		listener = outer;
		states = x;
	}
	@Override
	public void onClick(View v) {
		
		states.setProperty("AD_CLICKED", "true");
		
	}
}
