package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a query string in the form-encoding {@link URLEncoder} gives, as UTF-8:
 * a space becomes "+".
 */
public class QueryStringEncoder {

	public String encode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8.
			throw new AdException("cannot encode " + value, e);
		}
	}
}
