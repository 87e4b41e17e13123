package welrenex;

/**
 * The same cell as AdResultHolder, under the name the config client and render engines use.
 */
public class AdFuture<T> extends AdResultHolder<T> {

	public AdFuture() {
	}
}
