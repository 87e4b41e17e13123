package welrenex;

import java.io.Serializable;

/**
 * Represents the base JobBase type used by LogEventBatchRunner, so that different job types can be grouped together
 *
 */
public abstract class JobBase implements Serializable
{

	/**
	 * Subclasses rely on this UID staying stable so stored jobs can still be deserialized.
	 */
	private static final long serialVersionUID = 7105264760999384523L;

	private final String placementId;

	public String getPlacementId()
	{
		return placementId;
	}

	/**
	 * placementId is stored as given, and a null value is not rejected.
	 */
	public JobBase(String placementId)
	{
		this.placementId = placementId;
	}
}
