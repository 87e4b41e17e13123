/*
 * Immutable impression entry that ImpressionRecordSerializer writes to JSON and reads back; it
 * inherits its placement id from ClickedJob and otherwise only stores and returns its constructor
 * values.
 */
package welrenex;

import java.io.Serializable;

public class ImpressionRecord extends ClickedJob implements Serializable
{
	private static final long serialVersionUID = 8362766522617210967L;
	private final AdUnit terminationType;
	private final long time;
	private final int sequence;
	private final int adType;
	private final int launchType;

	private final int pi;
	private final String cv;
	
	public int getPi() {
		return pi;
	}

	public String getCv() {
		return cv;
	}

	public int getLaunchType()
	{
		return launchType;
	}

	public int getAdType()
	{
		return adType;
	}

	public long getTime()
	{
		return time;
	}

	public AdUnit getTerminationType()
	{
		return terminationType;
	}

	public int getSequence()
	{
		return sequence;
	}

	/**
	 * Argument order is terminationType, launchType, time, sequence, adType, pi, cv, placementId;
	 * fromJson depends on this same order when it rebuilds a record.
	 */
	public ImpressionRecord(AdUnit terminationType, int launchType, long time, int sequence, int adType, int pi, String cv, String placementId)
	{
		super(placementId);
		this.pi = pi;
		this.cv = cv;
		this.sequence = sequence;
		this.terminationType = terminationType;
		this.time = time;
		this.adType = adType;
		this.launchType = launchType;
	}
}
