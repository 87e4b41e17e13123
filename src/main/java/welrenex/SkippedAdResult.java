/*
 * Marker result returned when a priority unit is not picked by the random draw.
 */
package welrenex;

public class SkippedAdResult implements AdResult {}
