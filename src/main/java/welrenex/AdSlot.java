/*
 * Immutable holder that pairs an AdUnit with its slot index, a priority and a label. All four are
 * set in the constructor and only read back.
 */
package welrenex;

public class AdSlot {

    private final int priority;
    private final String label;
	private final AdUnit unit;
	private final int slotIndex;

	public AdSlot(AdUnit unit, int slotIndex, int priority, String label) {
        this.priority = priority;
        this.label = label;
		this.unit = unit;
		this.slotIndex = slotIndex;

	}

	public int getPriority() {
		return priority;
	}

	public String getLabel() {
		return label;
	}

	public AdUnit getAdUnit() {
		return unit;
	}

	public int getSlotIndex() {
		return slotIndex;
	}
}
