package welrenex;

/**
 * View ids under the names the image renderer looks them up by; each equals its {@link ViewIds} twin.
 */
public final class ResIds {

	/**
	 * Taken from ViewIds, so both names always give the same id.
	 */
	public static final int closeButtonId = ViewIds.closeButton;

	private ResIds() {
	}
}
