/*
 * Ad item that can be told it was closed, as DisplayFlow does on stop.
 */
package welrenex;

public interface DisplayListener extends AdItem {

	public void onClosed();

}
