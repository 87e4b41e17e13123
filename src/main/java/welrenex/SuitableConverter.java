/*
 * Converts a PriorityListJob to and from JSON and carries its ad type priority list as one
 * comma-separated string. Parse treats adTypePriority as optional and splits it into integers,
 * while serialize always writes it by joining the list.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

public class SuitableConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(SuitableConverter.class);

	public PriorityListJob parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);    	    
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int launchTriggerId = obj.getInt("launchType");
			String placementId = obj.getString("placementID");
			List<Integer> list = new ArrayList<Integer>();
			// A missing or blank adTypePriority gives an empty list. Entries are not trimmed, and
			// a bad one is logged and skipped: "2,x,7" yields [2, 7], and "2, 7" yields only [2].
			if (obj.has("adTypePriority")) {
				String idList = obj.getString("adTypePriority");
				if (!idList.trim().equals("")) {
					for (String input : idList.split(",")) {
						try {
							list.add(Integer.valueOf(input));
						} catch (Exception e) {
							LOG.error("Failed to parse " + input, e);
						}
					}
				}
			}
			// Arguments follow the PriorityListJob constructor order: launchType, time, sequence,
			// list, placementID.
			return new PriorityListJob(launchTriggerId, time, sequence, list, placementId);	
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}				
	}

	public String serialize(final PriorityListJob object) throws LoadException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", object.getAdType());
			obj.put("time",  object.getTime());
			obj.put("launchType", object.getSequence());
			obj.put("placementID", object.getPlacementId());
			obj.put("adTypePriority", StringUtils.join(object.getPriorityList(), ","));
			return obj.toString();
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}		
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((PriorityListJob) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}

}
