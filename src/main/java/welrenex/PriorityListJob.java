/*
 * Immutable job that carries a sequence, a time, an ad type and a list of priorities for one
 * placement, with the placement id kept in JobBase.
 */
package welrenex;

import java.io.Serializable;
import java.util.List;

public class PriorityListJob extends JobBase implements Serializable {

    private static final long serialVersionUID = -2237687843845037813L;

    private final List<Integer> priorityList;
    private final long time;
    private final int adType;
    private final int sequence;

    public PriorityListJob(int sequence, long time, int adType, List<Integer> priorityList, String placementId) {
        super(placementId);

        // The caller's list itself is kept, not copied, so later changes to it show through
        // getPriorityList.
        this.priorityList = priorityList;
        this.adType = adType;
        this.time = time;
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public long getTime() {
        return time;
    }

    public int getAdType() {
        return adType;
    }

    public List<Integer> getPriorityList() {
        return priorityList;
    }
}
