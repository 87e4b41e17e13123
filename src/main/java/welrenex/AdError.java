package welrenex;

/**
 * The unit, ad type, PI and CV of a clicked ad, reported through AdEventListener.onError. It has
 * the same shape as AdSlot.
 */
public class AdError extends AdSlot {

	public AdError(AdUnit unit, int slotIndex, int priority, String label) {
		super(unit, slotIndex, priority, label);
	}
}
