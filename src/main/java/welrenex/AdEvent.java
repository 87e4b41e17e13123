package welrenex;

/**
 * The placement kinds under the name the AdColony code uses; the constants are PlacementType's,
 * and ImpressionListener converts between the two by name.
 */
public enum AdEvent {
	AFTER_EXIT_BACK, AFTER_EXIT_HOME, INTERSTITIAL, BANNER
}
