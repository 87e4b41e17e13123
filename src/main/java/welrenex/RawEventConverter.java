/*
 * Passes a string through as a ConfigUpdateJob: decode wraps the string in a new job, and encode
 * returns the job's placement id, with no JSON step and no declared exceptions.
 */
package welrenex;

public class RawEventConverter implements Converter {
	public ConfigUpdateJob wrap(final String source) {
		return new ConfigUpdateJob(source);
	}

	public String unwrap(final ConfigUpdateJob object) {
		return object.getPlacementId();
	}

	@Override
	public Object encode(Object o) {
		return unwrap((ConfigUpdateJob) o);
	}

	@Override
	public Object decode(Object o) {
		return wrap((String) o);
	}

}
