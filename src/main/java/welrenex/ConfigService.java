package welrenex;

/**
 * The config service: one placement's config, and the event log of {@link NetworkClient}.
 */
public interface ConfigService extends NetworkClient {

	/**
	 * One call fetches one placement's config; failures come as SdkException.
	 */
	AdConfigResponse getConfig(ConfigRequest request) throws SdkException;
}
