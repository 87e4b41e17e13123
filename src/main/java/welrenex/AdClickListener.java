/*
 * Click listener for a native ad's install view; each click writes AD_CLICKED as "true" into the
 * PropertyStates shared with the ad result.
 */
package welrenex;

import android.view.View;

class AdClickListener implements View.OnClickListener {

    final PropertyStates states;
    final AdMobNativeLoadListener owner;

    AdClickListener(AdMobNativeLoadListener owner, final PropertyStates states){
        this.owner = owner;
        this.states = states;
    }

    @Override
    public void onClick(View view) {
        states.setProperty("AD_CLICKED", "true");
    }
}
