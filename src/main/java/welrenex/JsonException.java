package welrenex;

/**
 * A JSON text that cannot be parsed, or a key or index that is missing or holds another type.
 * Unchecked: parsers call the JSON classes without a try or a throws clause.
 */
public class JsonException extends RuntimeException {

	private static final long serialVersionUID = -2270947322938372114L;

	public JsonException(String message) {
		super(message);
	}

	/**
	 * The wrappers pass org.json's JSONException here, keeping its message.
	 */
	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
