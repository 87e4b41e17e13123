/*
 * Converts a RequestedJob into a LogEvent Record with a UTC timestamp, a single
 * AdTriggeringEventId field and the fixed code 1. Unlike the other mappers, it takes cv and pi
 * from CoreValues when convert runs, not from the job, so the record carries the values current at
 * conversion time.
 */
package welrenex;

import com.welrenex.engine.CoreValues;
import welrenex.LogEvent.Field;
import welrenex.LogEvent.Record;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RequestedJobMapper implements JobConverter<RequestedJob> {

    private static final Logger log =
            LoggerFactory.getLogger(RequestedJobMapper.class);

    /**
     * These formatters are static and not final, and they are shared across instances, so every
     * use of them is synchronized on dateFormat.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RequestedJobMapper() {
        // Locking on dateFormat covers both formatters, because convert also locks only on
        // dateFormat before it uses either one.
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Override
    public Record convert(RequestedJob from) {
        log.info("Starting requested job");

        Date date = new Date(from.getTime());
        String computedTime;
        synchronized (dateFormat) {
            // A time of 0 ms becomes 1970-01-01T00:00:00Z.
            computedTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        }

        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field("AdTriggeringEventId", "" + from.getTriggeringEventId()));

        Record rec = new Record(fields, from.getSequence(), computedTime, 1, CoreValues.getCV(), CoreValues.getPI());

        return rec;
    }
}
