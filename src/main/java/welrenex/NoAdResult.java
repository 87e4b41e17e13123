/*
 * Marker result meaning no ad was obtained; it carries no data.
 */
package welrenex;

public class NoAdResult implements AdResult {}
