/*
 * Converts lists of ad units to and from a JSON object whose types array holds one object per
 * unit, and offers the same pair through Converter's encode and decode. The JSON field names
 * differ from the AdUnit accessors they fill; toJson writes each accessor under the field that
 * fromJson reads back into the same position, so a list survives a round trip. A JsonException in
 * either direction is logged and rethrown as an AdException.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NamedTypesSerializer implements Converter {
    private static final Logger LOG = LoggerFactory.getLogger(NamedTypesSerializer.class);
    private final AdSourceConverter jsonParser;

    public NamedTypesSerializer() {
        jsonParser = new AdSourceConverter();
    }

    public List<AdUnit> fromJson(String types) throws AdException {
        List<AdUnit> ret = new ArrayList<AdUnit>();
        try {
            JsonObject topLevel = new JsonObject(types);
            JsonArray typeList = topLevel.getArray("types");
            for (int i = 0; i < typeList.length(); i++) {
                JsonObject curType = typeList.getObject(i);

                String key = curType.getString("partnerAdSourceAccountId");
                JsonArray tagArray = curType.getArray("adTypePriority");
                List<Integer> tags = new ArrayList<Integer>();

                // Tags keep their array order: adTypePriority [3, 1] gives tags [3, 1].
                for (int j = 0; j < tagArray.length(); j++) {
                    tags.add(tagArray.getInt(j));
                }

                // The pairs are firstPercentage and retries, subsequentPercentage and maxRetries,
                // partnerAdSourceId and height, priority and minWidth, refreshInterval and
                // minHeight, sourceTypeID and width, and triggerID and rank.
                int retries = curType.getInt("firstPercentage");
                int maxRetries = curType.getInt("subsequentPercentage");
                int height = curType.getInt("partnerAdSourceId");
                int minWidth = curType.getInt("priority");
                int minHeight = curType.getInt("refreshInterval");
                int width = curType.getInt("sourceTypeID");
                boolean kitkatRMEnable = curType.getBoolean("kitkatRMEnable");
                int rank = curType.getInt("triggerID");
                // groupID and groupWeight default to 1 when absent; all other fields are read
                // without a has check.
                int delayMs = curType.has("groupID") ? curType.getInt("groupID") : 1;
                int timeoutMs = curType.has("groupWeight") ? curType.getInt("groupWeight") : 1;

                AdUnit nt = new AdUnit(width, height, key, minWidth, minHeight, tags, rank, retries, maxRetries,
                        kitkatRMEnable, delayMs, timeoutMs);
                ret.add(nt);
            }
        } catch (JsonException e) {
            LOG.error("ERROR:", e);
            throw new AdException("Failed to convert");
        }
        return ret;
    }

    public String toJson(List<AdUnit> termTypes) throws AdException {
        String ret = null;
        try {
            JsonObject topLevel = new JsonObject();
            JsonArray typesList = new JsonArray();
            Iterator<AdUnit> it = termTypes.iterator();
            while (it.hasNext()) {
                AdUnit term = it.next();
                JsonObject curType = new JsonObject();

                curType.put("partnerAdSourceAccountId", term.getKey());
                JsonArray tags = new JsonArray();
                List<Integer> termTags = term.getTags();
                for (Integer i : termTags) {
                    tags.add(i);
                }
                curType.put("adTypePriority", tags);
                curType.put("firstPercentage", term.getRetries());
                curType.put("subsequentPercentage", term.getMaxRetries());
                curType.put("partnerAdSourceId", term.getHeight());
                curType.put("priority", term.getMinWidth());
                curType.put("refreshInterval", term.getMinHeight());
                curType.put("sourceTypeID", term.getWidth());
                // isEnabled is written as kitkatRMEnable, the flag fromJson passes to the
                // constructor.
                curType.put("kitkatRMEnable", term.isEnabled());
                curType.put("triggerID", term.getRank());
                curType.put("groupID", term.getDelayMs());
                curType.put("groupWeight", term.getTimeoutMs());

                typesList.add(curType);
            }
            topLevel.put("types", typesList);

            ret = topLevel.toString();
        } catch (JsonException e) {
            LOG.error("ERROR:", e);
            throw new AdException("Failed to convert");
        }

        return ret;
    }

    @Override
    public Object encode(Object o) throws AdException {
        // Only the List cast is checked, so a non-list raises ClassCastException here; an element
        // that is not an AdUnit fails only when toJson reaches it.
        return toJson((List<AdUnit>) o);
    }

    @Override
    public Object decode(Object o) throws AdException {
        return fromJson((String) o);
    }

}
