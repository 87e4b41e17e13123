package welrenex;

/**
 * A click on an ad, queued for the log server: what ClickedJobConverter reads to build the
 * clicked event (type 29). {@link ImpressionRecord} is the clicked job that EventLogger creates
 * and EventConverter stores; this type names it for the converter.
 */
public abstract class ClickedJob extends JobBase {

	/**
	 * Fixed so that jobs queued and serialized earlier still read back after compatible changes to
	 * this class.
	 */
	private static final long serialVersionUID = -4817026651920375514L;

	/**
	 * Every clicked job belongs to exactly one placement.
	 */
	protected ClickedJob(String placementId) {
		super(placementId);
	}

	/** The ad unit that was clicked. */
	public abstract AdUnit getTerminationType();

	/** What triggered the ad (the placement type's priority). */
	public abstract int getLaunchType();

	public abstract long getTime();

	/** The event's sequence number. */
	public abstract int getSequence();

	public abstract int getAdType();

	public abstract int getPi();

	public abstract String getCv();
}
