package welrenex;

/**
 * A server answer in three parts: its id, its type and its content. The id of a config answer is
 * the config's version, and the id of an event-log answer is the device id the server keeps.
 */
public class AdResponse {

	private final String id;
	private final String type;
	private final String content;

	public AdResponse(String id, String type, String content) {
		this.id = id;
		this.type = type;
		this.content = content;
	}

	public String getConfigVersion() {
		return id;
	}

	public String getDeviceId() {
		return id;
	}

	@Override
	public String toString() {
		return id + "/" + type + "/" + content;
	}
}
