/*
 * Schema entry that adds a second RequestTemplate to the engine configuration; type, version, the
 * delegate template and rules go to EngineConfig unchanged.
 */
package welrenex;

import java.util.Map;

public class TemplatedSchemaEntry extends EngineConfig {

	private static final long serialVersionUID = -810190249358511153L;
	private final RequestTemplate template;

	public TemplatedSchemaEntry(int type, int version,
								RequestTemplate delegate,
								RequestTemplate tmpl,
	    						Map<String, String> rules) {

		super(type, version, delegate, rules);
		
		this.template = tmpl;
	}

	public RequestTemplate getTemplate() {
		return template;
	}
}
