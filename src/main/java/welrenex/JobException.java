package welrenex;

/**
 * A job run failed; the job runner keeps the jobs for a later run.
 */
public class JobException extends Exception {

	private static final long serialVersionUID = -2204987520395446405L;

	/**
	 * Checked, so runJobs declares it. JobRunner treats any throw from a batch as a failed batch.
	 */
	public JobException(final String message) {
		super(message);
	}

	public JobException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
