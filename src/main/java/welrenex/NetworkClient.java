package welrenex;

/**
 * Sends event-log batches to the log service. {@link SdkRequestException} means the service gave
 * an invalid answer, so the batch stays queued; any other {@link SdkException} fails the batch.
 */
public interface NetworkClient {

	/**
	 * The services the client reaches; the connection stores open a connection for each.
	 */
	enum Endpoint {
		/**
		 * CONFIG, LOG_EVENT and LOG_ERROR use the paths config, log and error.
		 */
		CONFIG("config"), LOG_EVENT("log"), LOG_ERROR("error");

		private final String path;

		Endpoint(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

	/**
	 * Returns the key built from the server's answer. An invalid answer throws
	 * SdkRequestException, which keeps the batch queued.
	 */
	ThreePartKey send(LogEventRequest request) throws SdkException;
}
