package welrenex;

import java.io.Serializable;

/**
 * 
 * Results from loading an ad.
 *
 */
public class AdResult implements Serializable {
}
