package welrenex;

/**
 * Connections to the config and log server, as {@link ConfigStore} opens them.
 */
public class LogStore extends ConfigStore {

	/**
	 * Adds nothing; the base URL goes to ConfigStore unchanged.
	 */
	public LogStore(String baseUrl) {
		super(baseUrl);
	}
}
