package welrenex;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The project's JSON array, the counterpart of {@link JsonObject}: failures are the unchecked
 * {@link JsonException} and nested values come back as JsonObject and JsonArray.
 */
public class JsonArray {
	/**
	 * Package-private so JsonObject.unwrap can nest it.
	 */
	final JSONArray json;

	public JsonArray() {
		this.json = new JSONArray();
	}

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) {
		try {
			// Nested values come back wrapped. Others come back as org.json gives them, so a JSON
			// null is JSONObject.NULL.
			return JsonObject.wrap(json.get(index));
		} catch (JSONException e) {
			// Keeps org.json's message and its exception as the cause.
			throw new JsonException(e.getMessage(), e);
		}
	}

	public int getInt(int index) {
		try {
			// org.json may coerce: a string element "7" gives 7.
			return json.getInt(index);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public String getString(int index) {
		try {
			return json.getString(index);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonObject getObject(int index) {
		try {
			return new JsonObject(json.getJSONObject(index));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonArray getArray(int index) {
		try {
			return new JsonArray(json.getJSONArray(index));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	/**
	 * Appends value at the end; a JsonObject or JsonArray is nested as JSON.
	 */
	public JsonArray add(Object value) {
		json.put(JsonObject.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
