package welrenex;

/**
 * Class that describes the state of the loaded ad.
 * 
 *
 */
public class LoadedParams {

	private final long timestamp;

	private final ImpressionListener callback;

	/**
	 * Timestamp is held with the callback that receives impression events for this loaded ad.
	 */
	public LoadedParams(long timestamp, ImpressionListener callback){
		this.callback = callback;
		this.timestamp = timestamp;
	}
	
	public ImpressionListener getCallback() {
		return callback;
	}
}
