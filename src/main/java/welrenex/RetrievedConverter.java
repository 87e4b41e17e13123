/*
 * Converts a RetrievedJob to and from JSON in the impression shape without launchType: flat
 * sequence, time, adType, pi, cv and placementID keys, an optional sourceID, and a nested
 * terminationType object handled by AdSourceConverter.
 */
package welrenex;

public class RetrievedConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(RetrievedConverter.class);

	private final AdSourceConverter sourceConverter = new AdSourceConverter();

	public RetrievedJob parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);
			// Every key except sourceID must be present with the right type; otherwise the
			// JsonException ends as a LoadException.
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int adTypeId = obj.getInt("adType");
			int pi = obj.getInt("pi");
			String cv = obj.getString("cv");
			String requestId = obj.getString("placementID");
			// The source id is read from "sourceID" as written by serialize; a payload without it
			// keeps an empty source id.
			String sourceId = "";
			try {
				sourceId = obj.getString("sourceID");
			} catch (JsonException ex) {
				sourceId = "";
			}
			JsonObject terminationTypeObj = obj.getJsonObject("terminationType");
			// Errors inside the nested object arrive as AdSourceConverter's LoadException, which
			// keeps its cause, and bypass the catch below.
			AdUnit terminationSource = sourceConverter.parse(terminationTypeObj.toString());
			return new RetrievedJob(terminationSource, time, sequence, adTypeId, pi, cv, sourceId, requestId);				
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}		
	}

	public String serialize(final RetrievedJob object) throws LoadException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", object.getSequence());
			obj.put("time",  object.getTime());
			obj.put("adType", object.getAdTypeId());

			// The nested AdUnit is parsed from its string so it is stored as an object, which
			// parse reads back with getJsonObject.
			obj.put("terminationType",  new JsonObject(sourceConverter.serialize(object.getTerminationType())));
			obj.put("pi", object.getPi());
			obj.put("cv", object.getCv());
			obj.put("placementID",  object.getPlacementId());
			// Always written, but read as optional, so a payload without it still parses.
			obj.put("sourceID",  object.getAdSourceId());
			
			return obj.toString();
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}				
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((RetrievedJob) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}

}
