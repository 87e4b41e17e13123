/*
 * Converts a TimeoutJob into a LogEvent Record with a UTC timestamp and three fields taken from
 * the job and its AdUnit. The record uses the fixed code 19 along with the job's sequence, cv and
 * pi. Formatting happens under the dateFormat lock because every instance shares the static
 * formatters.
 */
package welrenex;

import welrenex.LogEvent.Field;
import welrenex.LogEvent.Record;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeoutJobMapper implements JobConverter<TimeoutJob> {

    private static final Logger log =
            LoggerFactory.getLogger(TimeoutJobMapper.class);

    /**
     * The static formatters are shared and not thread-safe, so every use of them is synchronized
     * on dateFormat.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public TimeoutJobMapper() {
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Override
    public Record convert(TimeoutJob from) {
    	log.info("Starting timeout job");

        Date date = new Date(from.getTime());
        String computedTime;
        synchronized (dateFormat) {
            computedTime = dateFormat.format(date)+"T"+timeFormat.format(date)+"Z";
        }

        List<Field> fields = new ArrayList<Field>();
        // getTerminationType must not return null, since its height is read here and its tags are
        // read for the priority list field.
        Field partnerAdSourceFIeld = new Field("PartnerAdSourceId",""+from.getTerminationType().getHeight());
        Field adTypeField = new Field("AdTypeId",""+from.getAdTypeId());
        Field adPriorityListField = new Field("AdTypePriorityList",StringUtils.join(from.getTerminationType().getTags(), ","));
        // The fields go into the list in the order PartnerAdSourceId, AdTypeId,
        // AdTypePriorityList.
        fields.add(partnerAdSourceFIeld);
        fields.add(adTypeField);
        fields.add(adPriorityListField);
        
        Record rec = new Record(fields, from.getSequence(), computedTime,19,from.getCv(), from.getPi());
        return rec;
	}

}
