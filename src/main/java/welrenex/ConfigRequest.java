package welrenex;

/**
 * Asks the config service for one placement's config, sending the config version the client has.
 * docall is "2" for the first request and "0" for the retry after a failure.
 */
public class ConfigRequest extends GeneralRequest {

	private final String docall;

	public ConfigRequest(String placementId, int pi, String cv, String currentVersion, String docall) {
		super(placementId, pi, cv, currentVersion);
		// Stored as given; nothing here checks that it is "2" or "0".
		this.docall = docall;
	}

	public String getPlacementId() {
		return getRequestType();
	}

	public String getDocall() {
		return docall;
	}
}
