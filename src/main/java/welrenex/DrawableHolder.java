/*
 * Carries a bitmap drawable as a ConfigSource; the drawable is only stored and returned.
 */
package welrenex;

import android.graphics.drawable.BitmapDrawable;

public class DrawableHolder implements ConfigSource {

	private final BitmapDrawable drawable;

	public DrawableHolder(BitmapDrawable drw) {
		drawable = drw;
	}
	
	public BitmapDrawable getDrawable() {
		return drawable;
	}
}
