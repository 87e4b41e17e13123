/*
 * Immutable, serializable request description holding a name, a URL, a tracking URL, parameters
 * and headers.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RequestTemplate implements Serializable {

	private static final long serialVersionUID = 8769973769685784054L;
	private final Map<String, String> headers;
	private final Map<String, String> params;
	private final String url;
	private final String name;
	private final String trackingUrl;

	public RequestTemplate(String name, String url, String trackingUrl, 
						   Map<String, String> params, Map<String, String> headers) {
		super();
		
		this.name = name;
		this.url = url;
		this.trackingUrl = trackingUrl;
		// Both maps are copied on the way in, and each getter returns a fresh copy, so callers
		// cannot change the stored maps; a null map throws here.
		this.params = new HashMap<String, String>(params);
		this.headers = new HashMap<String, String>(headers);
	}

	public String getName() {
		return name;
	}
	
	public Map<String, String> getHeaders() {
		return new HashMap<String, String>(headers);
	}

	public Map<String, String> getParams() {
		return new HashMap<String, String>(params);
	}

	public String getUrl() {
		return url;
	}
	
	public String getTrackingUrl() {
		return trackingUrl;
	}
}
