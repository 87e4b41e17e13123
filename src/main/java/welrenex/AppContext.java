package welrenex;

import android.content.Context;

/**
 * Another name for {@link ContextHolder}, seen by the callers that need the Android context
 * behind an environment. {@link ContextHolder} is its implementation, so casting an environment
 * to it works for every environment the public classes build.
 */
public interface AppContext extends AdEnvironment {

	Context getContext();

	/**
	 * The OMID script source for the given environment, the same as
	 * {@link ContextHolder#get(AdConfig3)}.
	 */
	static OmidScriptLoader get(AdConfig3 config) {
		return ContextHolder.get(config);
	}
}
