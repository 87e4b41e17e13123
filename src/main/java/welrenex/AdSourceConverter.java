/*
 * Converts an AdUnit to and from a flat JSON object, with encode and decode as the untyped
 * Converter entry points. The job converters also call parse and serialize directly for their
 * nested termination-type objects. Parse reads required keys with the JsonObject getters, fills
 * defaults for the group and percentage keys, and turns the comma-separated type list into
 * integers.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

public class AdSourceConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(AdSourceConverter.class);

	public AdUnit parse(final String data) throws LoadException {
		JsonObject obj;
		try {
			obj = new JsonObject(data);

			// A missing required key or a wrong type raises JsonException, which is logged and
			// rethrown as LoadException with the cause kept.
			int sourceTypeId = obj.getInt("sourceTypeID");
			int sourceId = obj.getInt("partnerAdSourceId");
			String accountKey = obj.getString("partnerAdSourceAccountId");
			int timeout = obj.getInt("priority");
			// Optional keys default as follows: groupID and groupWeight to 1, and firstPercentage
			// and subsequentPercentage to 100.
			int delay = obj.has("groupID") ? obj.getInt("groupID") : 1;
			int period = obj.has("groupWeight") ? obj.getInt("groupWeight") : 1;
			int retries = obj.getInt("refreshInterval");
			String ids = obj.getString("adTypePriority");
			List<Integer> list = new ArrayList<Integer>();
			int priority = obj.getInt("triggerID");
			int minHeight = obj.has("firstPercentage") ? obj.getInt("firstPercentage") : 100;
			int minWidth = obj.has("subsequentPercentage") ? obj.getInt("subsequentPercentage") : 100;
			boolean vastEnabled = obj.getBoolean("kitkatRMEnable");

			// A blank string yields an empty list. Each entry is parsed on its own, and a bad one
			// is logged and dropped, so "3,x,5" gives [3, 5]. Entries are not trimmed, so "3, 4"
			// gives only [3].
			if (!ids.trim().equals("")) {
				for (String input : ids.split(",")) {
					try {
						list.add(Integer.valueOf(input));
					} catch (Exception e) {
						LOG.error("Failed to parse " + input, e);
					}
				}
			}
			// Arguments follow the AdUnit constructor order, which differs from the read order:
			// retries comes before the list, and delay and period go last.
			return new AdUnit(sourceTypeId, sourceId, accountKey, timeout, retries, 
					list , priority, minHeight, minWidth, vastEnabled, delay, period)	;
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert", ex);
		}		
	}

	public String serialize(final AdUnit object) throws LoadException {
		JsonObject root = new JsonObject();
		try {
			root.put("sourceTypeID", object.getWidth());
			root.put("partnerAdSourceId", object.getHeight());
			root.put("partnerAdSourceAccountId", object.getKey());
			root.put("priority", object.getMinWidth());
			root.put("refreshInterval", object.getMinHeight());
			// The tag list is written back as one comma-joined string, the form that parse splits.
			root.put("adTypePriority", StringUtils.join(object.getTags(), ","));
			root.put("triggerID", object.getRank());
			root.put("firstPercentage", object.getRetries());
			root.put("subsequentPercentage", object.getMaxRetries());
			root.put("kitkatRMEnable", object.isEnabled());
			root.put("groupID", object.getDelayMs());
			root.put("groupWeight", object.getTimeoutMs());

			return root.toString();
		} catch (JsonException e) {
			LOG.error("ERROR:",e);
			throw new LoadException("Failed to generate json", e);			
		}
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((AdUnit) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}
}
