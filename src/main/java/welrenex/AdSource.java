/*
 * Supplies an AdFactory on request through getAd.
 */
package welrenex;

public interface AdSource {

    AdFactory getAd();

}
