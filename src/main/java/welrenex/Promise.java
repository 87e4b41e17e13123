/*
 * Generic promise that exposes its value and its parent promise.
 */
package welrenex;

public interface Promise<R> {
	Promise getParent();

	R getValue();

}
