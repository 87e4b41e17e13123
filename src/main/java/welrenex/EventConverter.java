/*
 * Wraps each job event in an envelope object that holds an event-type name and the event body, and
 * hands the body to a per-type converter. Instance initializers fill the maps that link these
 * parts: job class to type for serializing, name to type for parsing, and type to converter and
 * type to name for both directions. Serialize looks up the exact runtime class, so only the six
 * listed classes are matched.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class EventConverter implements Converter {
	private static final Logger LOG = LoggerFactory.getLogger(EventConverter.class);

	/**
	 * Each name in the maps below is spelled exactly like its constant.
	 */
	enum EventType {IMPRESSION, REQUESTED, RETRIEVED, SUITABLE, TIMEOUT, CLICKED};

	/**
	 * CLICKED bodies go through ImpressionRecordSerializer and pair with ImpressionRecord in the
	 * class map below.
	 */
	private final Map<EventType, Converter<String, ? extends JobBase>> converters = new HashMap<EventType, Converter<String, ? extends JobBase>>();
	{ 
		converters.put(EventType.IMPRESSION, new ImpressionConverter()); 
		converters.put(EventType.REQUESTED, new RequestedConverter());
		converters.put(EventType.RETRIEVED, new RetrievedConverter());
		converters.put(EventType.SUITABLE, new SuitableConverter());
		converters.put(EventType.TIMEOUT, new TimeoutConverter());
		converters.put(EventType.CLICKED, new ImpressionRecordSerializer());
	}

	private final Map<EventType, String> eventNames = new HashMap<EventType, String>();
	private final Map<String, EventType> eventsByName = new HashMap<String, EventType>();
	{
		eventNames.put(EventType.IMPRESSION, "IMPRESSION"); eventsByName.put("IMPRESSION", EventType.IMPRESSION);
		eventNames.put(EventType.REQUESTED, "REQUESTED"); eventsByName.put("REQUESTED", EventType.REQUESTED);
		eventNames.put(EventType.RETRIEVED, "RETRIEVED"); eventsByName.put("RETRIEVED", EventType.RETRIEVED);
		eventNames.put(EventType.SUITABLE, "SUITABLE"); eventsByName.put("SUITABLE", EventType.SUITABLE);
		eventNames.put(EventType.TIMEOUT, "TIMEOUT"); eventsByName.put("TIMEOUT", EventType.TIMEOUT);
		eventNames.put(EventType.CLICKED, "CLICKED"); eventsByName.put("CLICKED", EventType.CLICKED);
	}

	/**
	 * Keys are concrete classes: PriorityListJob maps to SUITABLE and so to SuitableConverter.
	 */
	private final Map<Class<? extends JobBase>, EventType> eventsByClass = new HashMap<Class<? extends JobBase>, EventType>();
	{ 
		eventsByClass.put(ImpressionJob.class, EventType.IMPRESSION);
		eventsByClass.put(RequestedJob.class, EventType.REQUESTED);
		eventsByClass.put(RetrievedJob.class, EventType.RETRIEVED);
		eventsByClass.put(PriorityListJob.class, EventType.SUITABLE);
		eventsByClass.put(TimeoutJob.class, EventType.TIMEOUT);
		eventsByClass.put(ImpressionRecord.class, EventType.CLICKED);
	}

	public JobBase parse(String data) throws LoadException {		
		JsonObject obj;
		try {
			obj = new JsonObject(data);
			// The event-type string must match one of the six names exactly, case included.
			EventType eventType = eventsByName.get(obj.getString("event-type"));
			// The nested event object is turned back into text because each body converter decodes
			// from a string.
			return converters.get(eventType).decode(obj.getJsonObject("event").toString());	
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			// The JsonException is logged here but not attached to the LoadException.
			throw new LoadException("Failed to convert");
		}
	}

	public String serialize(JobBase event) throws LoadException {
		try {
			JsonObject root = new JsonObject();
			EventType eventType = eventsByClass.get(event.getClass());
			root.put("event-type", eventNames.get(eventType));
			Converter converter = converters.get(eventType);
			// The body converter returns a JSON string, which is parsed again so the body nests as
			// an object rather than as a quoted string.
			root.put("event", new JsonObject((String) converter.encode(event)));
			return root.toString();
		} catch (JsonException ex) {
			LOG.error("ERROR:",ex);
			throw new LoadException("Failed to convert");
		}
	}

	@Override
	public Object encode(Object o) throws LoadException {
		return serialize((JobBase) o);
	}

	@Override
	public Object decode(Object o) throws LoadException {
		return parse((String) o);
	}
}
