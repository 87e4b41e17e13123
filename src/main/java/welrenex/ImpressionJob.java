/*
 * Immutable record of one ad impression that ImpressionEventBuilder turns into a log event; every
 * value is fixed at construction and only read back through getters, while the placement id is
 * held by JobBase.
 */
package welrenex;

import java.io.Serializable;

public class ImpressionJob extends JobBase implements Serializable
{

	private static final long serialVersionUID = 8188010184547701963L;
	private final AdUnit terminationType;
	private final long time;
	private final int sequence;
	private final int adType;
	private final int triggeringEventId;
	private final int pi;
	private final String cv;
	private final String adSourceId;	
    /**
     * Several int parameters sit close together (triggeringEventId, then sequence after time, then
     * adType and pi), so they are easy to swap; callers must follow this order, which differs from
     * the field declaration order.
     */
    public ImpressionJob(AdUnit terminationType, int triggeringEventId, long time, int sequence, int adType, int pi, String cv, String adSourceId, String placementId)
    {
        super(placementId);
		this.adSourceId = adSourceId;
        this.pi = pi;
        this.cv = cv;
        this.sequence = sequence;
        this.terminationType = terminationType;
        this.time = time;
        this.adType = adType;
        this.triggeringEventId = triggeringEventId;
    }
    public String getAdSourceId() {
		return adSourceId;
	}
    public int getPi() {
        return pi;
    }

    public String getCv() {
        return cv;
    }
    
	public int getTriggeringEventId() 
	{
		return triggeringEventId;
	}
	public int getAdTypeId()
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
}
