/*
 * Fetches a schema document from a key read as a URL and parses it into ad specs and entries,
 * acting as a cache source that accepts any key.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SchemaRootLoader implements Cache2 {

	private static final Logger log = LoggerFactory.getLogger(SchemaRootLoader.class);
	
	public boolean accepts(String key) {
		return true;
	}

	public Map<AdSpec, SchemaEntry> loadSchemas(String key) throws AdException {
		
		log.debug("root loader get " + key);
		Map<String, String> httpHeaders = new HashMap<String, String>();
		// Asks the server to close the connection after the response.
		httpHeaders.put("Connection", "close");
		
		try {
			// The whole body is read into memory before parsing; a malformed key URL also raises
			// IOException and ends in AdException.
			InputStream dataStream = new java.io.ByteArrayInputStream(HttpFetcher.fetchBytes(new URL(key), httpHeaders));
			AdSchemaParser parser = new AdSchemaParser();
			return parser.parse(dataStream);
		} catch(IOException e) {
			log.error("ERROR", e);
			throw new AdException("failed ", e);
		} catch (HttpException e) {
			log.error("ERROR", e);
			throw new AdException("failed ", e);
		}
	}

	@Override
	public Object get(Object key) throws AdException {
		return loadSchemas((String) key);
	}

	@Override
	public boolean contains(Object key) {
		return accepts((String) key);
	}
}
