/*
 * Builds one ad for a requested spec from remote configuration. createAd fetches a unit, parses
 * its key into parameters, fills per-version schema entries from ranges, rejects specs that do not
 * fit the device, picks a schema name for the build version and loads it through a cache shared by
 * every instance. It then creates a SingleUseAdLoader, wraps the pending load in a LoadedAd4 and
 * registers, on the context scheduler, a listener that records playback states on that ad. Every
 * rejection or handled failure returns an empty anonymous NoAd instead of throwing.
 */
package welrenex;

import android.view.ViewGroup;

import com.welrenex.android.configuration.AdSpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class AdRefresher implements AdFactory{
	
    private static final Logger LOG=LoggerFactory.getLogger(AdRefresher.class);

    /**
     * Static and created from the first instance's context only; later instances reuse it.
     */
    private static SchemaCacheFactory.SchemaCache schemaLoader;
    private final AdConfig3 context;
    private final DataSource configProvider;
    private final int buildIndex;
    private final String buildVersion;
    private final Executor mainThread;
    
    private final ExecutorService executor;
    /**
     * Specs a phone may serve; createAd rejects any other spec unless IGNORE_TABLET_CONDITION is
     * set.
     */
    private static Set<AdSpec> phoneSpecs = Collections.synchronizedSet(new HashSet());
    /**
     * Specs a tablet may serve; the repeated adds below leave a single entry each in the set.
     */
    private static Set<AdSpec> tabletSpecs = Collections.synchronizedSet(new HashSet());
    
    /**
     * Static flag set by DISABLE_YUME=true and cleared by ENABLE_YUME=true on each createAd; if
     * both are true it ends false because the enable check runs second.
     */
    public static boolean yumeDisabled = false;
    
    static{
		phoneSpecs.add(AdSpec.VIDEO);
		phoneSpecs.add(AdSpec.RICH_MEDIA_GENERIC);
		phoneSpecs.add(AdSpec.STATIC_MED_RECT);
		phoneSpecs.add(AdSpec.RICH_MEDIA_BANNER);
		phoneSpecs.add(AdSpec.RICH_MEDIA_MED_RECT);
		phoneSpecs.add(AdSpec.STATIC_BANNER);
		phoneSpecs.add(AdSpec.STATIC_INTERSTITIAL);
		phoneSpecs.add(AdSpec.RICH_MEDIA_INTERSTITIAL);
		phoneSpecs.add(AdSpec.STATIC_INTERSTITIAL_LANDSCAPE);
		phoneSpecs.add(AdSpec.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
		
		tabletSpecs.add(AdSpec.STATIC_LEADERBOARD);
		tabletSpecs.add(AdSpec.STATIC_SKYSCRAPER);
		tabletSpecs.add(AdSpec.RICH_MEDIA_LEADERBOARD);
		tabletSpecs.add(AdSpec.RICH_MEDIA_SKYSCRAPER);
		
		tabletSpecs.add(AdSpec.RICH_MEDIA_GENERIC);
		tabletSpecs.add(AdSpec.STATIC_MED_RECT);
		tabletSpecs.add(AdSpec.RICH_MEDIA_BANNER);
		tabletSpecs.add(AdSpec.RICH_MEDIA_MED_RECT);
		tabletSpecs.add(AdSpec.STATIC_BANNER);
		
		tabletSpecs.add(AdSpec.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
		tabletSpecs.add(AdSpec.TABLET_STATIC_INTERSTITIAL);
		tabletSpecs.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL);
		tabletSpecs.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
		
		tabletSpecs.add(AdSpec.STATIC_LEADERBOARD);
		tabletSpecs.add(AdSpec.STATIC_SKYSCRAPER);
		tabletSpecs.add(AdSpec.RICH_MEDIA_LEADERBOARD);
		tabletSpecs.add(AdSpec.RICH_MEDIA_SKYSCRAPER);
		
		tabletSpecs.add(AdSpec.VIDEO_TABLET);

    }
    
    public AdRefresher(final AdConfig3 context, DataSource provider,String buildVersion,int buildIndex,
    		ExecutorService executor){
    	this.executor=executor;
        this.context=context;
        this.configProvider=provider;
        this.buildVersion=buildVersion;
        this.buildIndex=buildIndex;
        synchronized(this){
	        if(schemaLoader==null){
	        	schemaLoader= SchemaCacheFactory.create(context);
	        }
        }
        this.mainThread = new SerialExecutor(executor);
    }

    /**
     * Splits on ';' and keeps only segments containing '='; each gives the text before the first
     * '=' as key and the text up to any next '=' as value. E.g. "unit;LOAD_TIMEOUT_MS=2000;a=b"
     * gives {LOAD_TIMEOUT_MS=2000, a=b}. A repeated key keeps its last value.
     */
    public static Map<String,String> parseParams(String params){
    	LOG.info("parsing params "+params);
    	Map<String,String> paramsMap=new HashMap<String,String>();
    	String[] split = params.split(";");
    	for(String sps:split){
    		//check to make sure the last key = value was part of the params and not the unit
    		if(sps.contains("=")){
    			String[] splitParams= sps.split("=");
    			String key = splitParams[0];
    			String value = splitParams[1];
    			
    			paramsMap.put(key, value);
    			LOG.debug("key = " +key);
    			LOG.debug("value = " + value);
    			
    		}
    	}
    	    	
    	return paramsMap;
    	
    }

    
    @Override
    public Ad createAd(AdSpec spec,Map<String, String> dataMap){
    	LOG.debug("Attempting refresh for "+spec);
    	

    	Stopwatch2 sw = new Stopwatch2();
    	sw.start();
    	
    	try{

    		// fetchResponse may throw AdException, which is caught at the bottom and turned into
    		// an empty ad.
    		AdUnit dataWorth=configProvider.fetchResponse().getValue();
    		Map<String,String> params = parseParams(dataWorth.getKey());
    		
    		Map<String,String> indicators =new HashMap<String,String>();
    		
    		for(Map.Entry<String, String> e:params.entrySet()){
    			String key=e.getKey();
    			String value=e.getValue();
    			// A key CV_RANGE_3_5 with value s yields SCHEMA_3, SCHEMA_4 and SCHEMA_5 all
    			// mapped to s, both ends inclusive; a start above the end yields nothing.
    			if(key.startsWith("CV_RANGE_")){
    				key=key.replace("CV_RANGE_", "");
    				String[] toks = key.split("_");
    				int start = Integer.parseInt(toks[0]);
    				int end = Integer.parseInt(toks[1]);
    				for(int i=start;i<=end;++i){
    					indicators.put("SCHEMA_"+i, value);
    				}
    			}
    		}
			for(Map.Entry<String,String> e:indicators.entrySet()){
				String key=e.getKey();
				String value=e.getValue();
				// Explicit SCHEMA_n keys override range-derived ones; among overlapping ranges,
				// whichever the HashMap iterates last wins.
				if(!params.containsKey(key)){
					params.put(key, value);
				}
			}
    		
    		if("true".equals(params.get("DISABLE_YUME"))){
    			AdRefresher.yumeDisabled = true;
    		}
    		
    		
    		if("true".equals(params.get("ENABLE_YUME"))){
    			AdRefresher.yumeDisabled = false;
    		}
    		
    		
    		
    		boolean isTablet = context.isTablet();
    		boolean ignoreTabletSetting = params.containsKey("IGNORE_TABLET_CONDITION");
    		
    		// A phone needs the spec in phoneSpecs and a tablet needs it in tabletSpecs, unless
    		// the IGNORE_TABLET_CONDITION key is present with any value.
    		if(!ignoreTabletSetting){
				if(!isTablet && !phoneSpecs.contains(spec)){
					return new NoAd(){};
				}
				if(isTablet && !tabletSpecs.contains(spec)){
					return new NoAd(){};
				}
    		}

    		// TABLET_ONLY and PHONE_ONLY act on key presence alone and apply even when the tablet
    		// condition is ignored.
    		if(!isTablet && params.containsKey("TABLET_ONLY")){
    			return new NoAd() {};
    		}
    		
    		if(isTablet && params.containsKey("PHONE_ONLY")){
    			return new NoAd() {};
    		}
    		
    		
			// Removed before params are copied into loadData below, so this key never reaches the
			// loader.
			params.remove("DEVICE_IP_ADDRESS");
    		
    		String name;
    		// E.g. buildVersion "7" with SCHEMA_7 set uses that name, otherwise DEFAULT_SCHEMA;
    		// with neither, an empty ad is returned.
    		if(params.containsKey("SCHEMA_"+buildVersion)){
    			name = params.get("SCHEMA_"+buildVersion);
    		}
    		else{
    			name = params.get("DEFAULT_SCHEMA");
    		}
    		
    		LOG.debug("highlander provider loadAd "+name);
    		
    		if(name==null){
    			LOG.info("schema null, can't load ad");
    			return new NoAd(){};
    		}
    		String sName;
    		int sIndex;
    		// A name like "x!!!main!!!2" splits into three parts and only the middle part, "main",
    		// is loaded as the schema; the third part must parse as an integer.
    		if(name.contains("!!!")){
    			String[] split=name.split("!!!");
    			sName=split[0];
    			name=split[1];
    			sIndex=Integer.parseInt(split[2]);
    		}
    		else{
    			sName=name;
    			sIndex=0;
    		}
			Map<AdSpec, SchemaEntry> schema;
			try {
				schema = schemaLoader.loadSchema(name);
			} catch (final AdException e) {
				// Clears the whole shared cache, so the next createAd on any instance loads
				// schemas afresh.
				schemaLoader.clear();
				LOG.error("Couldn't load schema ",e);
				return new NoAd(){};
			}
			LOG.debug("refreshing getting schema took "+sw.elapsed()+"ms");

    		
    		if(schema==null){
    			LOG.error("Couldn't load schema, null from loader");
    			return new NoAd(){};
    		}
    		
    		
    		// Starts from a copy of the caller's map; the three build keys go in next, and putAll
    		// last lets any same-named config parameter overwrite them or caller values.
    		Map<String, String> loadData = new HashMap<String,String>(dataMap);
    		
    		loadData.put("FULL_SLOT_ID", dataWorth.getKey());
    		loadData.put("BUILD_CV",buildVersion);
    		loadData.put("BUILD_PI",String.valueOf(buildIndex));
    		loadData.putAll(params);
    		// Lets the expiry callback, built before the LoadedAd4 exists, reach it once set; an
    		// expiry before then sees null and does nothing.
    		final AdResultHolder<LoadedAd4> holder = new AdResultHolder<LoadedAd4>();
    		LOG.debug("creating highlander");
    		try {
    			

            	SingleUseAdLoader moduleLoader= new SingleUseAdLoader(context, schema, loadData,executor,new ExpiryListener(){

    				@Override
    				public void onExpired() {
    					LoadedAd4 niceAd = holder.get();
    					if(niceAd != null){
    						niceAd.getPropertyStates().setProperty("AD_CLICKED", "true");
    					}
    					
    				}});
    			            	
            	LOG.debug("loading");
            	// With BUNK set to true in any case, returns an empty ad after the loader is built
            	// but before loadAd runs.
            	if("true".equalsIgnoreCase(loadData.get("BUNK"))){
            		LOG.info("#############################################BUNK#############################################");
            		return new NoAd(){};
            	}
            	final AdLoadResult loadResult = moduleLoader.loadAd(spec);
            	
            	
            	final Map<String, String> fParams = loadResult.getParams();

            	try{
            		final DependentPromise rootPromise = context.getRootPromise();
            		// Invoked after the impression; starts loading the ad result
            		final Callback2<Void,PlacementType> start = new Callback2<Void,PlacementType>(){

						@Override
						public Void call(PlacementType e) {
		            		LOG.debug("onStart");
		            		// Runs when LoadedAd4's state listener reports onClicked, so loading
		            		// the result waits for that call.
		            		loadResult.load();
		            		return null;
						}};
					
            		long createdAt = System.currentTimeMillis();
            		// Returned before the load finishes; view, callbacks and listener are attached
            		// later through the scheduler.
            		final LoadedAd4 niceAd = new LoadedAd4(createdAt, start,rootPromise,fParams); 
            		holder.set(niceAd);
            		
						AdLoadListener listener = new AdLoadListener(){

						// videoStarted and skipped make onClicked and onVisibilityChanged act only
						// on their first call.
						boolean videoStarted;
						boolean dismissed;

						
						@Override
						public void onAdLoaded(
								final Promise rootView,
								AdEventListener2 listener,
								MacroExpander expander) {
							
							// The expander set here is what onVisibilityChanged later uses to
							// expand the completion URL.
							niceAd.setAdCallbacks(expander);
							niceAd.setListener(listener);
			        		
			        		LOG.debug("onCreated");

							// Linking the view to the root promise runs on the context scheduler;
							// a null view is only logged.
							context.getScheduler().execute(new Runnable(){

								@Override
								public void run() {
					        		LOG.debug("running create on main thread");
	
					        		if(rootView!=null){
					        			LOG.debug("created not null");
					        		    rootPromise.link(rootView, new LayoutParamsHolder(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
	
					        		}
					        		else{
					        			LOG.error("refreshable view was null");
					        		}
								}});

						}

						@Override
						public void onLoadFailed(RenderException be) {
							LOG.error("FAILED TO CREATE AD VIEW: "+be);
						}

						@Override
						public void onShown() {
							if(dismissed){
								return;
							}
							
				    		LOG.debug("onComplete onDismissed "+niceAd);
							if(niceAd!=null){
								
								niceAd.getAdCallbacks();
								niceAd.getPropertyStates().setProperty("ON_DISMISSED", "true");
							}
						}

						@Override
						public void onClicked() {
							if(videoStarted){
								return;
							}
							videoStarted=true;
				    		LOG.debug("onComplete videoStarted "+niceAd);
							if(niceAd!=null){
								niceAd.getPropertyStates().setProperty("VIDEO_STARTED", "true");
							}
						}

						private boolean skipped;
						@Override
						public void onVisibilityChanged(boolean visible) {
							// Only the first visibility change counts: visible records
							// VIDEO_SKIPPED, hidden records VIDEO_DONE and pings the expanded
							// REWARDED_VIDEO_COMPLETION_URL from the load result's params.
							if(skipped){
								return;
							}
							skipped=true;
							if(niceAd!=null){
								if(visible){
									niceAd.getPropertyStates().setProperty("VIDEO_SKIPPED", "true");
								}
								else{
									niceAd.getPropertyStates().setProperty("VIDEO_DONE", "true");
									
									String rewardUrl=niceAd.getAdCallbacks().expand(fParams.get("REWARDED_VIDEO_COMPLETION_URL"));
									UrlPinger.ping(rewardUrl);
								}
							}
							
						}

						@Override
						public void onDismissed() {
							if(niceAd!=null){
								niceAd.getPropertyStates().setProperty("ALLOW_EXPAND_ON_INTERACTION", "true");

							}
						}
						
					};
					final AdLoadListener fListener =listener;
					// The listener is registered on the scheduler, so createAd does not wait for
					// it; a RenderException there is logged and the ad is still returned.
					context.getScheduler().execute(new Runnable(){

						@Override
						public void run() {
							try{
								loadResult.setListener(fListener);
							}
							catch(RenderException be){
								LOG.error("ERROR creating ad ",be);
							}
							
						}});
					
            		return niceAd;
            	
            	
            	}
            	catch(Throwable t){
            		LOG.error("ERROR:",t);
            		return new NoAd() {};
            	}
            	
            	
            
    		}
    		catch(RenderException axe){
    			LOG.error("HighlanderException: ",axe);
    			return new NoAd(){};
    		}
    	}
    	catch(AdException ae){
    		LOG.error("ERROR:",ae);
            return new NoAd(){};
    	}
    	finally{
    		LOG.debug("refreshing took "+sw.elapsed()+"ms");
    	}
    	
    }


}
