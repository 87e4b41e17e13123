package welrenex;

/**
 * Another name for {@link TaskScheduler}.
 */
public interface Scheduler extends TaskScheduler {
}
