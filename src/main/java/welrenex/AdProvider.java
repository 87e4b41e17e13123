/*
 * Contract for turning an ad spec and identifier map into a result.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;

public interface AdProvider extends AdFactory {
	
	AdResult createAd(
			AdSpec root,
			Map<String, String> uuids);

}
