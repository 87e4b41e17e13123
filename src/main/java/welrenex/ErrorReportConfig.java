package welrenex;

/**
 * Connections to the config and log server, as {@link ConfigStore} opens them.
 */
public class ErrorReportConfig extends ConfigStore {

	public ErrorReportConfig(String baseUrl) {
		// baseUrl goes to ConfigStore unchanged. This class adds no behaviour.
		super(baseUrl);
	}
}
