package welrenex;

/**
 * Another name for {@link Stopwatch}.
 */
public class Stopwatch2 extends Stopwatch {
}
