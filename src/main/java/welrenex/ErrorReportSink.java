package welrenex;

/**
 * Connections to the config and log server, as {@link ConfigStore} opens them.
 */
public class ErrorReportSink extends ConfigStore {

	public ErrorReportSink(String baseUrl) {
		// baseUrl goes to ConfigStore unchanged. This class adds no behaviour.
		super(baseUrl);
	}
}
