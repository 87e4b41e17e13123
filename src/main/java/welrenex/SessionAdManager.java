package welrenex;

import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The Flurry session manager under the name ZplayAdProvider gives it: {@link AdSessionManager},
 * which holds at most one FlurryAdSession and hands it the current activity.
 */
public class SessionAdManager extends AdSessionManager {

	public SessionAdManager(AdConfig3 env, Context context, String appKey, String placementId,
			Map<String, String> params, AdSpec adSpec, ExecutorService executor) {
		// Every argument goes to AdSessionManager unchanged, so behaviour is exactly that class's.
		super(env, context, appKey, placementId, params, adSpec, executor);
	}
}
