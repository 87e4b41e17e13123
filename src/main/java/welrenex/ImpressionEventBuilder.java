/*
 * Converts a queued ImpressionJob into a LogEvent Record. The job's millisecond time becomes a UTC
 * timestamp string, and five named fields are taken from the job and its AdUnit. The record is
 * built with the fixed code 18 plus the job's sequence, cv and pi. The date and time formatters
 * are shared statics, set to UTC in the constructor and used only under a lock.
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

public class ImpressionEventBuilder implements JobConverter<ImpressionJob>
{

	private static final Logger log = LoggerFactory.getLogger(ImpressionEventBuilder.class);

    /**
     * These formatters are static and shared by every instance, and SimpleDateFormat is not
     * thread-safe, so every use of them is synchronized on dateFormat.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Both named cases and the default return 2, so every PlacementType, including unlisted ones,
     * yields 2; a null type throws NullPointerException at the switch.
     */
    public static int priorityFor(PlacementType type) {
        switch (type) {
            default:
            case AFTER_EXIT_HOME:
                return 2;
            case AFTER_EXIT_BACK:
                return 2;
        }
    }

    public ImpressionEventBuilder()
    {
        // Each new instance sets the shared formatters to UTC again, and the lock keeps this from
        // overlapping a format call made through another instance.
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Override
	public Record convert(ImpressionJob from)
	{
    	log.info("logevent Starting impression job");

        Date date = new Date(from.getTime());
        String computedTime;
        synchronized (dateFormat) {
            // For a time of 90061000 ms this yields 1970-01-02T01:01:01Z: the date part, a literal
            // T, the time part, then Z.
            computedTime = dateFormat.format(date)+"T"+timeFormat.format(date)+"Z";
        }

        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field("PartnerAdSourceId",""+from.getTerminationType().getHeight()));
        fields.add(new Field("AdTriggeringEventId",""+from.getTriggeringEventId()));
        fields.add(new Field("AdTypeId",""+from.getAdTypeId()));
        fields.add(new Field("AdSourceId",""+from.getAdSourceId()));
        fields.add(new Field("AdTypePriorityList", StringUtils.join(from.getTerminationType().getTags(), ",")));
    	
        Record rec = new Record(fields, from.getSequence(), computedTime,18,from.getCv(), from.getPi());

        log.info("logevent made impression event " + rec);

        return rec;
	}

}
