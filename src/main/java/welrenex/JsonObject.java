package welrenex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The project's JSON object: org.json semantics, but failures are the unchecked
 * {@link JsonException}, nested objects and arrays come back as {@link JsonObject} and
 * {@link JsonArray}, and {@link #keys()} can be used in a for-each loop.
 */
public class JsonObject {
	/**
	 * Package-private so JsonArray and unwrap can reach it.
	 */
	final JSONObject json;

	public JsonObject() {
		this.json = new JSONObject();
	}

	public JsonObject(String source) {
		try {
			// Text that is not one JSON object throws JsonException.
			this.json = new JSONObject(source);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonObject(JsonTokener tokener) {
		this(tokener.getSource());
	}

	JsonObject(JSONObject json) {
		this.json = json;
	}

	/**
	 * The value for name; throws JsonException if there is none.
	 */
	public Object get(String name) {
		try {
			return wrap(json.get(name));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	/**
	 * The value for name, or null if there is none.
	 */
	public Object opt(String name) {
		// Null only when the name is missing; a JSON null comes back as JSONObject.NULL.
		return wrap(json.opt(name));
	}

	public boolean has(String name) {
		return json.has(name);
	}

	public int getInt(String name) {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public long getLong(String name) {
		try {
			return json.getLong(name);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public boolean getBoolean(String name) {
		try {
			return json.getBoolean(name);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public String getString(String name) {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonObject getJsonObject(String name) {
		try {
			return new JsonObject(json.getJSONObject(name));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	/**
	 * Same as {@link #getJsonObject(String)}.
	 */
	public JsonObject getObject(String name) {
		return getJsonObject(name);
	}

	public JsonArray getArray(String name) {
		try {
			return new JsonArray(json.getJSONArray(name));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	/**
	 * The names of this object, in the order org.json keeps them.
	 */
	public Iterable<String> keys() {
		// Copied into a list, so the result can be iterated more than once and later puts leave it
		// unchanged.
		List<String> names = new ArrayList<String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			names.add(it.next());
		}
		return names;
	}

	/**
	 * Stores value under name; a {@link JsonObject} or {@link JsonArray} is nested as JSON, a null
	 * value removes the name.
	 */
	public JsonObject put(String name, Object value) {
		try {
			// org.json rejects NaN and infinite numbers; that shows up as JsonException.
			json.put(name, unwrap(value));
			return this;
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}

	/**
	 * A new wrapper around the same org.json object, so changes made through it show in the
	 * parent.
	 */
	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new JsonObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		}
		return value;
	}

	/**
	 * Nests the wrapped object itself, so later changes to the value show in the container.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JsonObject) {
			return ((JsonObject) value).json;
		}
		if (value instanceof JsonArray) {
			return ((JsonArray) value).json;
		}
		return value;
	}
}
