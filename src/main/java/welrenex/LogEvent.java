package welrenex;

import java.util.List;

/**
 * Holds the names the job mappers build log events under: a {@link Record} is a
 * {@link LogEventRequest.Event} and a {@link Field} a {@link LogEventRequest.Property}.
 * The mappers import both by name; the single-type import of Record also keeps it from
 * resolving to java.lang.Record.
 */
public final class LogEvent {

	/**
	 * Never instantiated; the class only holds the nested types.
	 */
	private LogEvent() {
	}

	/**
	 * One log event: (fields, sequence, timestamp, event type, cv, pi).
	 */
	public static class Record extends LogEventRequest.Event {
		/**
		 * Fixed so that serialized events stay readable when the class changes.
		 */
		private static final long serialVersionUID = 5319206817393208460L;

		public Record(List<? extends LogEventRequest.Property> fields, int sequence, String timestamp, int eventType, String cv, int pi) {
			super(fields, sequence, timestamp, eventType, cv, pi);
		}
	}

	/**
	 * One name/value pair of a log event.
	 */
	public static class Field extends LogEventRequest.Property {
		/**
		 * Fixed so that serialized fields stay readable when the class changes.
		 */
		private static final long serialVersionUID = -1473560937312840457L;

		public Field(String name, String value) {
			super(name, value);
		}
	}
}
