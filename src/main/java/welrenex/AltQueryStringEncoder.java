package welrenex;

/**
 * The percent-encoding variant of {@link QueryStringEncoder} (RFC 3986): a space becomes "%20",
 * "*" becomes "%2A" and "~" stays as it is.
 */
public class AltQueryStringEncoder extends QueryStringEncoder {

	@Override
	public String encode(final String value) {
		return super.encode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
