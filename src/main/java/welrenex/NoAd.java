/*
 * Marker result for when no ad is produced; it is created as anonymous instances.
 */
package welrenex;

public interface NoAd extends AdResult {

}
