/*
 * Empty class whose only shown use is naming VideoAdConfig's logger.
 */
package welrenex;

public class VideoAdConfigTag {
	
}
