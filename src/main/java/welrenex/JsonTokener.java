package welrenex;

/**
 * Holds the JSON text a {@link JsonObject} is parsed from.
 */
public class JsonTokener {
	private final String source;

	/**
	 * The text is kept exactly as given; nothing here checks or parses it.
	 */
	public JsonTokener(String source) {
		this.source = source;
	}

	String getSource() {
		return source;
	}
}
