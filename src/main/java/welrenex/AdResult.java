package welrenex;

/**
 * result of creating an ad
 * 
 */
public interface AdResult {
	
}
