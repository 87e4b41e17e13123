/*
 * Converts an ImpressionJob to and from a JSON object and nests its termination-type AdUnit as an
 * inner object handled by AdSourceConverter. Parse reads the flat fields, allows sourceID to be
 * missing, and parses the nested object before building the job; serialize writes the same keys in
 * the other direction.
 */
package welrenex;

public class ImpressionConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(ImpressionConverter.class);

	/**
	 * One instance serves every nested AdUnit this converter handles.
	 */
	private final AdSourceConverter sourceConverter = new AdSourceConverter();

	public ImpressionJob parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);   
			// Every key except sourceID is required; a missing one raises JsonException, which
			// becomes a LoadException without the cause.
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int launchTrigger = obj.getInt("launchType");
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
			// The nested object is turned back into text because AdSourceConverter.parse takes a
			// string; a LoadException it throws passes through, since the catch below handles only
			// JsonException.
			AdUnit terminationSource = sourceConverter.parse(terminationTypeObj.toString());

			// Arguments follow the ImpressionJob constructor order, not the read order: source,
			// trigger, time, sequence, then the rest.
			return new ImpressionJob(terminationSource, launchTrigger, time, sequence, adTypeId, pi, cv, sourceId, requestId);	
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}
	}

	public String serialize(final ImpressionJob object) throws LoadException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", object.getSequence());
			obj.put("time",  object.getTime());
			obj.put("launchType", object.getTriggeringEventId());
			obj.put("adType", object.getAdTypeId());
			obj.put("pi", object.getPi());
			obj.put("cv", object.getCv());
			obj.put("placementID",  object.getPlacementId());
			// The nested serializer's string is parsed again so that terminationType nests as an
			// object, the shape parse reads with getJsonObject.
			obj.put("terminationType",  new JsonObject(sourceConverter.serialize(object.getTerminationType())));
			obj.put("sourceID",  object.getAdSourceId());

			return obj.toString();	
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((ImpressionJob) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}
}
