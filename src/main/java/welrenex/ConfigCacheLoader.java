package welrenex;

/**
 * The per-placement property stores of an AdConfig3: {@link PropertyStoreFactory} under the
 * name AdClientManager uses.
 */
public class ConfigCacheLoader extends PropertyStoreFactory {

	/**
	 * Adds nothing; all behaviour comes from PropertyStoreFactory.
	 */
	public ConfigCacheLoader(AdConfig3 config) {
		super(config);
	}
}
