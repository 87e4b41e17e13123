/*
 * Callbacks for the stages of an ad trigger: deciding, show, or no show.
 */
package welrenex;

public interface TriggerListener {

	public void onDetermining();

	public void onShow();

	public void onNoShow();

}
