package welrenex;

/**
 * Describes the Open Measurement integration of an environment: what the renderers hand to OMID
 * next to the environment's {@link com.iab.omid.library.iqzone.adsession.Partner}.
 * {@link OmidScriptLoader} is its implementation.
 */
public interface ContextDescriptor {

	/**
	 * The OMID JavaScript the ad sessions are created with, or null when it could not be had.
	 */
	String getPartnerId();
}
