/*
 * Immutable job that records a request event by its time, sequence and triggering event id for one
 * placement; RequestedJobMapper turns it into a log record.
 */
package welrenex;

import java.io.Serializable;

public class RequestedJob extends JobBase implements Serializable {

    private static final long serialVersionUID = 5431486822367755843L;

    private final long time;
    private final int sequence;
    private final int triggeringEventId;

    /**
     * Arguments run time, sequence, triggeringEventId, the reverse of the order in which they are
     * assigned.
     */
    public RequestedJob(long time, int sequence, int triggeringEventId, String placementId) {
        super(placementId);
        this.triggeringEventId = triggeringEventId;
        this.sequence = sequence;
        this.time = time;
    }

    public int getTriggeringEventId() {
        return triggeringEventId;
    }

    public long getTime() {
        return time;
    }

    public int getSequence() {
        return sequence;
    }
}
