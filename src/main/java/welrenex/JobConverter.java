package welrenex;

/**
 * Turns one job of a given type into a log event for sending.
 */
public interface JobConverter<JobType extends JobBase> {
    /**
     * What the batch runner calls. Converters written against this name override it; the
     * others override {@link #convert}, which this forwards to.
     */
    default LogEventRequest.Event toEvent(JobType job) {
        return convert(job);
    }

    /**
     * The name most mappers implement (returning a LogEvent.Record, which is an Event). Each
     * implementation overrides this or {@link #toEvent}; one that overrides neither never returns.
     */
    default LogEventRequest.Event convert(JobType job) {
        return toEvent(job);
    }
}
