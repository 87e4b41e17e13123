package welrenex;

/**
 * The view of a loaded ad as a Promise whose value is the ad's root View; its parent wraps the
 * view's root view.
 */
public interface AdView2 extends Promise {

	@Override
	AdView2 getParent();
}
