/*
 * Marker subtype of AdRenderListener that engines hand to renderers.
 */
package welrenex;

public interface AdLoadCallback extends AdRenderListener {

}
