/*
 * Converts a TimeoutJob to and from JSON with flat sequence, time, adType, pi, cv and placementID
 * keys and a nested terminationType object handled by AdSourceConverter. Unlike the retrieved and
 * impression converters it has no sourceID, and every key is required.
 */
package welrenex;

public class TimeoutConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(TimeoutConverter.class);

	private final AdSourceConverter sourceConverter = new AdSourceConverter();

	public TimeoutJob parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int adTypeId = obj.getInt("adType");
			int pi = obj.getInt("pi");
			String cv = obj.getString("cv");
			String requestId = obj.getString("placementID");
			JsonObject terminationTypeObj = obj.getJsonObject("terminationType");
			// Nested parse errors arrive as AdSourceConverter's LoadException and bypass the catch
			// below, which handles only JsonException.
			AdUnit terminationSource = sourceConverter.parse(terminationTypeObj.toString());
			return new TimeoutJob(terminationSource, time, sequence, adTypeId, pi, cv, requestId);				
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}		
	}

	public String serialize(final TimeoutJob object) throws LoadException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", object.getSequence());
			obj.put("time",  object.getTime());
			obj.put("adType", object.getAdTypeId());
			// The nested string is parsed again so that terminationType is stored as an object,
			// the form parse reads with getJsonObject.
			obj.put("terminationType",  new JsonObject(sourceConverter.serialize(object.getTerminationType())));
			obj.put("pi", object.getPi());
			obj.put("placementID",  object.getPlacementId());
			obj.put("cv", object.getCv());
			return obj.toString();
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}		
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((TimeoutJob) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}
}
