package welrenex;

/**
 * AdEventListener2 under the name some network ads and render engines use.
 */
public interface AdListener2 extends AdEventListener2 {

}
