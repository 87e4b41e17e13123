package welrenex;

/**
 * Turns one job of a given type into a log event for sending.
 */
public interface JobConverter<JobType extends JobBase> {
    LogEventRequest.Event toEvent(JobType job);
}
