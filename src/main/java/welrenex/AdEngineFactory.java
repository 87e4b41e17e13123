/*
 * Maps the template's numeric type to an engine: 1 plain solicit, 2 OAuth, 3 JavaScript redirect,
 * 4 HTTP redirect; each gets the same device info, params, renderer factory and executor, and any
 * other type raises IllegalArgumentException.
 */
package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AdEngineFactory {
	public static AdEngine<? extends SchemaEntry> create(AdConfig3 deviceInfo, SchemaEntry template, AdRendererFactory factory, Map<String, String> map, ExecutorService service) {
		SolicitEngine engine;
		switch (template.getType()) {
		case 1:
			// Each case casts the template, so a template of the wrong class for its type throws
			// ClassCastException.
			engine = new SolicitEngine(deviceInfo, map, factory, (EngineConfig) template, service);
			break;
		case 2:
			engine = new OauthSolicitEngine(deviceInfo, map, factory, (TemplatedSchemaEntry) template, service);
			break;
		case 3:
			engine = new JavascriptRedirectEngine(deviceInfo, map, factory, (EngineConfig) template, service);
			break;
		case 4:
			engine = new RedirectSolicitEngine(deviceInfo, map, factory, (EngineConfig) template, service);
			break;
		default:
			throw new IllegalArgumentException("Invalid engine type");
		}
		return engine;
	}
}
