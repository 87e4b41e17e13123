/*
 * Turns a ClickedJob into a log event and is registered in LogEventBatchRunner for
 * ImpressionRecord jobs. toEvent formats the job's time as a UTC timestamp and builds four data
 * points from the job's termination type, launch type and ad type. It then packs them with the
 * job's sequence, cv and pi into a LogEventRequest.Event.
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ClickedJobConverter implements JobConverter<ClickedJob> {
    private static final Logger LOG = LoggerFactory.getLogger(ClickedJobConverter.class);

    /**
     * SimpleDateFormat is not thread safe and these are shared statics, so every use of them is
     * synchronized on dateFormat; every new converter sets both to UTC again.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public ClickedJobConverter() {
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Override
    public LogEventRequest.Event toEvent(ClickedJob job) {
        LOG.warn("Starting clicked job");

        int evtType = 29;

        // job.getTime() is taken as milliseconds since the epoch, and formatting in UTC gives for
        // example 0 as 1970-01-01T00:00:00Z.
        Date eventDatetime = new Date(job.getTime());
        String eventDate;
        String eventTime;
        synchronized (dateFormat) {
            eventDate = dateFormat.format(eventDatetime);
            eventTime = timeFormat.format(eventDatetime);
        }
        String dt = eventDate + "T" + eventTime + "Z";

        List<LogEventRequest.DataPoint> dataPoints = new ArrayList<LogEventRequest.DataPoint>();
        // The partner source id is the unit's getHeight value, the same value AdClientState
        // indexes units by; the priority list is its tags joined with commas.
        LogEventRequest.DataPoint psid = new LogEventRequest.DataPoint("PartnerAdSourceId", String.valueOf(job.getTerminationType().getHeight()));
        LogEventRequest.DataPoint etid = new LogEventRequest.DataPoint("AdTriggeringEventId", String.valueOf(job.getLaunchType()));
        LogEventRequest.DataPoint adTypeId = new LogEventRequest.DataPoint("AdTypeId", String.valueOf(job.getAdType()));
        LogEventRequest.DataPoint apl = new LogEventRequest.DataPoint("AdTypePriorityList", StringUtils.join(job.getTerminationType().getTags(), ","));
        dataPoints.add(psid);
        dataPoints.add(etid);
        dataPoints.add(adTypeId);
        dataPoints.add(apl);

        return new LogEventRequest.Event(dataPoints, job.getSequence(), dt, evtType, job.getCv(), job.getPi());
    }
}
