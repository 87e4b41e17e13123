package welrenex;

/**
 * One ad request as the engine's listeners see it: the placement it is for and the loader the
 * engine stored on it. AdClientCallbacks is the full request type and extends this one.
 */
public interface AdInstance {

	/**
	 * The placement id of the request.
	 */
	String getRequest();

	AdLoader3 getLoader();
}
