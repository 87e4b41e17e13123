package welrenex;

/**
 * A batch run failed (checked). It is a {@link JobException}, so a runner
 * that declares JobException may throw it.
 */
public class JobRunException extends JobException {

	private static final long serialVersionUID = 5824113956027405783L;

	/**
	 * Thrown from runJobs it fails the batch like any other throw.
	 */
	public JobRunException(final String message) {
		super(message);
	}

	public JobRunException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
