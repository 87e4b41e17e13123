/*
 * Converts a RequestedJob to and from a JSON object with four keys: sequence, time, launchType and
 * placementID. Both directions use the same key names, and a JsonException in either one is logged
 * and rethrown as LoadException without its cause.
 */
package welrenex;

public class RequestedConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(RequestedConverter.class);

	public RequestedJob parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);    
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int launchTriggerId = obj.getInt("launchType");
			String placementId = obj.getString("placementID");
			// The constructor takes time before sequence, the reverse of the read order.
			return new RequestedJob(time, sequence, launchTriggerId, placementId);				
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}					
	}

	public String serialize(final RequestedJob object) throws LoadException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", object.getSequence());
			obj.put("time",  object.getTime());
			obj.put("placementID",  object.getPlacementId());
			obj.put("launchType", object.getTriggeringEventId());
			return obj.toString();
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}		
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((RequestedJob) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}

}
