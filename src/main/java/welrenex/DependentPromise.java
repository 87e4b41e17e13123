/*
 * Promise with a link step that takes another promise and a payload.
 */
package welrenex;

public interface DependentPromise extends Promise {
	void link(Promise scenePromise, Payload payload);

}
