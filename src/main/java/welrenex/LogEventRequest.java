/*
 * Holds a batch of log events together with request metadata on top of GeneralRequest. The
 * constructor rejects a null event list or a list holding null, then copies the list. Each list
 * getter returns a fresh copy, so callers cannot change what the request stores. LogEvent and
 * Property are serializable value holders that follow the same copy rules. Event and DataPoint
 * only forward to their parents' constructors.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogEventRequest extends GeneralRequest {

    private final String requestId;
    private final List<LogEvent> events = new ArrayList<LogEvent>();
    private final String payload;

    /**
     * The first payload goes to GeneralRequest and payload2 is kept here for getPayload2. The null
     * checks run after super, so GeneralRequest's constructor has already run when they throw.
     */
    public LogEventRequest(String requestId, List<? extends LogEvent> events,
                           String transparentAdId, int adIdOffset, String payload, String subType, String payload2) {
        super(transparentAdId, adIdOffset, payload, subType);
        if(events == null) {
            throw new NullPointerException("<LogEventRequest><1>, Events cannot be null");
        }
        // Checking every element before copying means a list such as [e1, null] throws before
        // anything is stored, so a request never holds a partly copied event list.
        if(events.contains(null)) {
            throw new NullPointerException("<LogEventRequest><2>, Events cannot contain null");
        }
        this.requestId = requestId;
        // Copying into the object's own list keeps it independent of the caller's list, even if
        // the caller clears or changes it later.
        this.events.addAll(events);
        this.payload = payload2;
    }

    public String getPayload2() {
        return payload;
    }

    public List<LogEvent> getEvents() {
        // A new ArrayList is built on each call, so adding or removing through the result leaves
        // the stored events unchanged. The LogEvent objects themselves are shared, not copied.
        return new ArrayList<LogEvent>(events);
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The device id this request was built with; it travels as the request's token.
     */
    public String getDeviceId() {
        return getToken();
    }

    public static class LogEvent implements Serializable {

        private static final long serialVersionUID = 7823735927107912282L;
        private final int eventId;
        private final String eventName;
        private final int count;
        private final List<Property> properties = new ArrayList<Property>();
        private String value;
        private int flags;

        /**
         * Applies the same null rules to properties as the outer constructor applies to events.
         * The scalar fields are assigned first, but the object is never returned when the
         * properties check throws.
         */
        public LogEvent(List<? extends Property> properties, int eventId, String eventName, int count, String value, int flags) {
            this.value=value;
            this.flags=flags;
            this.eventId = eventId;
            this.eventName = eventName;
            this.count = count;
            if(properties == null) {
                throw new NullPointerException("<LogEventRequest><3>, Events cannot be null");
            }
            if(properties.contains(null)) {
                throw new NullPointerException("<LogEventRequest><4>, Events cannot contain null");
            }
            // The properties are copied in after both checks pass, so a LogEvent holds either
            // every given property or none.
            this.properties.addAll(properties);
        }

        public int getEventId() {
            return eventId;
        }

        public String getEventName() {
            return eventName;
        }

        public int getCount() {
            return count;
        }

        public List<Property> getProperties() {
            // Returns a fresh copy, so the caller cannot change the event's stored property list
            // through it.
            return new ArrayList<Property>(properties);
        }

        public String getValue() {
            return value;
        }

        public int getFlags() {
            return flags;
        }
    }

    public static class Property implements Serializable {
        private static final long serialVersionUID = -7005991155640609510L;
        private final String name;
        private final String value;
        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }
        public String getName() {
            return name;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * The name the job converters and the batch runner give a {@link LogEvent}: the same six
     * values, (fields, sequence, timestamp, event type, cv, pi).
     */
    public static class Event extends LogEvent {
        private static final long serialVersionUID = -3166402858460135093L;

        public Event(List<? extends Property> properties, int eventId, String eventName, int count, String value, int flags) {
            super(properties, eventId, eventName, count, value, flags);
        }
    }

    /**
     * The name the clicked-job converter gives a {@link Property}: one name/value pair of an event.
     */
    public static class DataPoint extends Property {
        private static final long serialVersionUID = 2360731849513925734L;

        public DataPoint(String name, String value) {
            super(name, value);
        }
    }
}
