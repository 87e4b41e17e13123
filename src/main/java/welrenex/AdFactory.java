package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;

/**
 * Creates an ad of the given kind from the request parameters. An implementation returns a NoAd
 * rather than throwing when it has no ad.
 */
public interface AdFactory {

	Ad createAd(AdSpec spec, Map<String, String> params);
}
