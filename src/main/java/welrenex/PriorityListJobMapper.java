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

/**
 * Turns a PriorityListJob (the ad types tried for a presented ad, in order) into a log Record.
 * <p>
 * EventLogger builds the job with the triggering event id in the job's sequence slot and the
 * sequence number in its ad type slot (SuitableConverter stores them the same way round), so
 * the event's sequence is {@code getAdType()} and AdTriggeringEventId is {@code getSequence()}.
 * Like RequestedJobMapper, cv and pi come from CoreValues, since the job holds none.
 */
public class PriorityListJobMapper implements JobConverter<PriorityListJob> {

	private static final Logger log = LoggerFactory.getLogger(PriorityListJobMapper.class);

	/**
	 * The event type number of a priority list. The first commit names the numbers of the other
	 * events only (requested 1, impression 18, timeout 19, retrieved 20, clicked 29); this one
	 * is chosen here, distinct from those.
	 */
	static final int EVENT_TYPE = 21;

	/**
	 * SimpleDateFormat is not thread-safe. These instances are shared, which is why convert is
	 * synchronized.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	public PriorityListJobMapper() {
		// Both formats use UTC, so the "Z" suffix added below is correct.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public synchronized Record convert(PriorityListJob from) {
		log.info("Starting priority list job");

		Date date = new Date(from.getTime());
		// ISO-8601 in UTC, e.g. "1970-01-01T00:00:00Z" for time 0.
		String computedTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";

		List<Field> fields = new ArrayList<Field>();
		// The job's sequence slot holds the triggering event id (see the class comment).
		fields.add(new Field("AdTriggeringEventId", "" + from.getSequence()));
		// Commas with no spaces, e.g. a list of 3 and 7 gives "3,7".
		fields.add(new Field("AdTypePriorityList", StringUtils.join(from.getPriorityList(), ",")));

		// Here getAdType() carries the event's sequence number, not an ad type.
		return new Record(fields, from.getAdType(), computedTime, EVENT_TYPE, CoreValues.getCV(), CoreValues.getPI());
	}
}
