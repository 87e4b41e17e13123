/*
 * Chooses an ad strategy type for a placement from whether logging is enabled and a policy
 * counter.
 */
package welrenex;

public class AdStrategyFactory {

    public static class FirstLoadStrategy extends AdStrategy {
    	
    }
    
    public static class DefaultStrategy extends AdStrategy {
    	
    }

    /**
     * These classes have no members, so the chosen class itself is the whole result.
     */
    public static class AdStrategy {
    	
    }

    private final AdPolicy counter;
    private final AdConfig3 context;

    public AdStrategyFactory(AdConfig3 context,AdPolicy counter) {
        this.counter = counter;
        this.context=context;
    }

    public AdStrategy selectStrategy(PlacementType placementType) {
    	if(context.isLoggingEnabled()){
	    	boolean logFirstPage;
	        // With logging enabled, interstitial, exit and banner placements get FirstLoadStrategy
	        // only while the counter reads 0; other placements always get DefaultStrategy.
	        switch (placementType) {
	            case AFTER_EXIT_BACK:
	            case AFTER_EXIT_HOME:
	            case INTERSTITIAL:
	                logFirstPage = counter.getCount() == 0;
	                break;
	            case BANNER:
	                logFirstPage = counter.getCount() == 0;
	                break;
	            default:
	                logFirstPage = false;
	                break;
	        }
	
	        if (logFirstPage) {
	            return new FirstLoadStrategy();
	        } 
	        return new DefaultStrategy();
    	}
    	else{
    		return new DefaultStrategy();	
    	}
    }

}
