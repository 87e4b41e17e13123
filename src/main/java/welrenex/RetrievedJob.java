/*
 * Immutable job that describes a retrieved ad for one placement: its AdUnit, time, sequence, ad
 * type id, pi, cv and ad source id, which RetrievedJobMapper reads through the getters.
 */
package welrenex;

import java.io.Serializable;

public class RetrievedJob extends JobBase implements Serializable {
    private static final long serialVersionUID = 3586287403391411082L;
    private final AdUnit terminationType;
    private final long time;
    private final int sequence;
    private final int adTypeId;
    private final int pi;
    private final String cv;
    private final String adSourceId;

    /**
     * Arguments run terminationType, time, sequence, adTypeId, pi, cv, adSourceId, placementId;
     * the int parameters next to each other can be swapped without any error.
     */
    public RetrievedJob(AdUnit terminationType, long time, int sequence, int adTypeId, int pi, String cv, String adSourceId, String placementId) {
        super(placementId);

        this.adSourceId = adSourceId;
        this.pi = pi;
        this.cv = cv;
        this.adTypeId = adTypeId;
        this.terminationType = terminationType;
        this.time = time;
        this.sequence = sequence;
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
