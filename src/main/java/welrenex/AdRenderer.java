/*
 * Renderer type; declares nothing beyond what it inherits from AdLoader4.
 */
package welrenex;

public interface AdRenderer extends AdLoader4 {
}
