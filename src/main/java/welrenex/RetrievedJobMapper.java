/*
 * Converts a RetrievedJob into a LogEvent Record. The job time becomes a UTC date-time string, and
 * four fields come from the job and its AdUnit. The record uses the fixed code 20 with the job's
 * sequence, cv and pi. The shared formatters are set to UTC by the constructor and used under one
 * lock.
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

public class RetrievedJobMapper implements JobConverter<RetrievedJob> {

    private static final Logger log =
            LoggerFactory.getLogger(RetrievedJobMapper.class);

    /**
     * The static SimpleDateFormat instances are shared and not thread-safe, so every use of them
     * is synchronized on dateFormat.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RetrievedJobMapper()
    {
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Override
    public Record convert(RetrievedJob from) {
        log.info("Starting retrieved job");

        Date date = new Date(from.getTime());
        String computedTime;
        synchronized (dateFormat) {
            computedTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        }

        List<Field> headerFields = new ArrayList<Field>();
        List<Field> fields = new ArrayList<Field>();
        // Fields are added in this order: PartnerAdSourceId from the AdUnit's height, then
        // AdTypeId, AdSourceId and the comma-joined AdUnit tags; a null adSourceId becomes the
        // text null.
        fields.add(new Field("PartnerAdSourceId", "" + from.getTerminationType().getHeight()));
        fields.add(new Field("AdTypeId", "" + from.getAdTypeId()));
        fields.add(new Field("AdSourceId", "" + from.getAdSourceId()));
        fields.add(new Field("AdTypePriorityList", StringUtils.join(from.getTerminationType().getTags(), ",")));

        Record rec = new Record(fields, from.getSequence(), computedTime, 20, from.getCv(), from.getPi());
        return rec;
    }

}
