/*
 * Empty marker type, used as the payload argument of DependentPromise.link.
 */
package welrenex;

public interface Payload {

}
