/*
 * Schema entry holding a request template, a type for the superclass, the int getVersion returns,
 * and a parameter map copied on construction and on each getParamsCopy so no outside map shares
 * it.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class EngineConfig extends AbstractSchemaEntry {
	private static final long serialVersionUID = 6085880557202244195L;

	private final RequestTemplate request;
	private final Map<String, String> params;
	private int priority;

	public EngineConfig(int type, int priority, RequestTemplate request, Map<String, String> params) {
		super(type);
		this.priority = priority;
		this.request = request;
		this.params = new HashMap<String, String>(params);
	}
	
	public RequestTemplate getRequest() {
		return request;
	}
	
	@Override
	public int getVersion() {
		return priority;
	}

	public Map<String, String> getParamsCopy() {
		return new HashMap<String, String>(params);
	}
}
