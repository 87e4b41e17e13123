/*
 * Turns ImpressionRecord objects into JSON text and back through the generic encode and decode
 * entry points. Scalar values go under fixed keys. The AdUnit is serialized by AdSourceConverter
 * and nested as a JSON object. Any JsonException is logged and replaced by a LoadException.
 */
package welrenex;

public class ImpressionRecordSerializer implements Converter
{
	 private static final Logger log = LoggerFactory.getLogger(ImpressionRecordSerializer.class);

    private final AdSourceConverter terminationTypeCodec = new AdSourceConverter();

    public ImpressionRecord fromJson(String json) throws LoadException 
    {
        try 
        {
            JsonObject obj = new JsonObject(json);
            
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType");
            int adType = obj.getInt("adType");
            int pi = obj.getInt("pi");
            String cv = obj.getString("cv");
            // The key is placementID with a capital ID, matching toJson; renaming it on only one
            // side would break reading of stored records.
            String placementId = obj.getString("placementID");

            JsonObject terminationJson = obj.getJsonObject("terminationType");
            
            // The nested object is turned back into text because AdSourceConverter parses strings,
            // which reverses how toJson embeds its output.
            AdUnit terminationType = terminationTypeCodec.parse(terminationJson.toString());
            
            return new ImpressionRecord(terminationType, launchType, time, sequence, adType, pi, cv, placementId);
            
        } catch (JsonException e) 
        {
        	log.error("ERROR:", e);
            // The original JsonException is only logged; the LoadException thrown here carries a
            // fixed message and does not have it as its cause.
            throw new LoadException("Failed to convert");
        }
    }

    public String toJson(ImpressionRecord record) throws LoadException 
    {
        try 
        {
            JsonObject ret = new JsonObject();
            
            ret.put("sequence", record.getSequence());
            ret.put("time", record.getTime());
            ret.put("launchType", record.getLaunchType());
            ret.put("adType", record.getAdType());
            ret.put("pi",record.getPi());
            ret.put("cv", record.getCv());
            ret.put("placementID",record.getPlacementId());
            
            String termInfo = terminationTypeCodec.serialize(record.getTerminationType());
            
            ret.put("terminationType", new JsonObject(termInfo));
            
            return ret.toString();
        } catch (JsonException e) 
        {
        	log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

	@Override
	public Object encode(Object from) throws LoadException 
	{
		// An argument that is not an ImpressionRecord fails with ClassCastException before any
		// JSON work is done.
		return toJson((ImpressionRecord)from);
	}

	@Override
	public Object decode(Object from) throws LoadException 
	{
		return fromJson((String)from);
	}
}
