/*
 * Immutable job that describes an ad timeout for one placement, holding its AdUnit, time,
 * sequence, ad type id, pi and cv; TimeoutJobMapper reads it through the getters.
 */
package welrenex;

import java.io.Serializable;

public class TimeoutJob extends JobBase implements Serializable {
    private static final long serialVersionUID = 4182295053944077565L;
    private final AdUnit terminationType;
    private final long time;
    private final int sequence;
    private final int adTypeId;
    private final int pi;
    private final String cv;

    /**
     * Unlike RetrievedJob it has no ad source id; the argument order is terminationType, time,
     * sequence, adTypeId, pi, cv, placementId.
     */
    public TimeoutJob(AdUnit terminationType, long time, int sequence, int adTypeId, int pi, String cv, String placementId) {
        super(placementId);
        this.pi = pi;
        this.cv = cv;
        this.sequence = sequence;
        this.terminationType = terminationType;
        this.time = time;
        this.adTypeId = adTypeId;
    }

    public int getPi() {
        return pi;
    }

    public String getCv() {
        return cv;
    }

    public int getAdTypeId() {
        return adTypeId;
    }

    public long getTime() {
        return time;
    }

    public AdUnit getTerminationType() {
        return terminationType;
    }

    public int getSequence() {
        return sequence;
    }
}
