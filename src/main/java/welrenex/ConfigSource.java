/*
 * Interface for a source that provides one bitmap drawable.
 */
package welrenex;

public interface ConfigSource {

	android.graphics.drawable.BitmapDrawable getDrawable();

}
