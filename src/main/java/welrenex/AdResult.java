package welrenex;

import java.io.Serializable;

/**
 * result of creating an ad
 * 
 * Results from loading an ad.
 *
 */
public interface AdResult extends Ad, Serializable {
	
}
