/*
 * Starts one ad load on the given executor as soon as it is constructed and exposes the outcome by
 * polling. The constructor picks a timeout from the unit key's parameters, then submits a task
 * that reports slot start, gets an ad source from the cache, hands the first tag and the remaining
 * tags to PriorityAdLoader.tryLoad and stores the AdResult, reporting slot end however the task
 * finishes. getResult reads that stored result and substitutes an empty result once the timeout
 * has passed with nothing stored.
 */
package welrenex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AdLoader2 {
	private final AdUnit request;
	private final Cache2<AdUnit,AdSource> moduleLoader;
	private final Map<String,String> params;
	private AdResult result;
	private final ExecutorService executor;
	private final long timeoutMs;
	private final Map<String, String> schemaParams;
	private final Stopwatch2 stopwatch;
	private final Future<?> loadFuture;
	private final String slotId;
	private final String requestGroupId;
	
    private static final Logger LOG=LoggerFactory.getLogger(AdLoader2.class);

	
	public AdLoader2(AdConfig3 context,AdUnit r,Cache2<AdUnit, AdSource> moduleLoader,Map<String,String> params,ExecutorService executor,String slotId,String requestGroupId){
		
		this.slotId = slotId;
		this.requestGroupId = requestGroupId;
		
		schemaParams=AdRefresher.parseParams(r.getKey());
		
		this.executor=executor;
		this.params=params;
		this.moduleLoader=moduleLoader;
		this.request=r;
		stopwatch=new Stopwatch2();
		stopwatch.start();
		
		
		
		// Written into the caller's own map, which the load task later passes to
		// PriorityAdLoader.tryLoad.
		params.put("REQUEST_GROUP_ID", requestGroupId);

		// Stays -1 unless getRegion() is "android" ignoring case and getTimezone() parses as an
		// integer; a parse failure is only printed and leaves -1, which takes the general branch
		// below.
		int apiLevel=-1;
		String platform=context.getRegion();
		if(platform!=null && platform.equalsIgnoreCase("android")){
			String versionCode=context.getTimezone();
			if(versionCode != null){
				try{
					apiLevel=Integer.parseInt(versionCode);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
		}
		

		
		// Below level 20, LOAD_TIMEOUT_KITKAT_BELOW_MS wins over LOAD_TIMEOUT_MS, which wins over
		// 1500 ms; e.g. level 19 with only LOAD_TIMEOUT_MS=2000 gives 2000. A non-numeric value
		// makes the constructor throw NumberFormatException.
		if(apiLevel != -1 && apiLevel < 20){
			if(schemaParams.containsKey("LOAD_TIMEOUT_KITKAT_BELOW_MS")){
				timeoutMs=Long.parseLong(schemaParams.get("LOAD_TIMEOUT_KITKAT_BELOW_MS"));
			}
			else if(schemaParams.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs=Long.parseLong(schemaParams.get("LOAD_TIMEOUT_MS"));
			}
			else{
				timeoutMs=1500;
			}
			
		}
		else{
			if(schemaParams.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs=Long.parseLong(schemaParams.get("LOAD_TIMEOUT_MS"));
			}
			else{
				timeoutMs=1500;
			}
		}

		LOG.debug("timeout is "+timeoutMs);
		loadFuture=executor.submit(new Runnable(){

			@Override
			public void run() {
				try{
					
					Stopwatch2 sw = new Stopwatch2();
					sw.start();
					
					try {
						
						TimingsReporterProxy.getInstance().slotStarted(slotId, requestGroupId, r.getKey());
					} catch (Throwable e) {
						LOG.error("ERROR", e);
					}
					
					AdSource module = moduleLoader.get(r);
					
					LOG.debug("creating module took "+sw.elapsed()+"ms");

					AdFactory module2 = module.getAd();
					List<Integer> networks = r.getTags();

					if(networks.size()>0){
						// The first tag is taken out of the list getTags returned and passed as
						// the network; the shortened list goes along as the rest.
						Integer network = networks.remove(0);
						result = PriorityAdLoader.tryLoad(module2,network, r, networks, params);
						LOG.info("ConcurrentAdLoad loaded ad 2 "+result);
					}
					else{
						result=new NoAdResult();
					}
					
					
				}
				catch(Throwable t){
					LOG.error("ERROR", t);
					result=new NoAdResult();
				}
				finally{
					try {
						
						TimingsReporterProxy.getInstance().slotEnded(slotId, requestGroupId, r.getKey());
					} catch (Throwable e) {
						LOG.error("ERROR", e);
					}
				}
			}});
	
	}
	
	
	/**
	 * Returns null while the load is still running within the timeout, then a new NoAdResult on
	 * each call if nothing was stored.
	 */
	public AdResult getResult(){
		if(result==null&&isTimedOut()){
			return new NoAdResult();
		}
		return result;
	}
	
	public void cancel(){
		// Interrupts the task if it is running; getResult still answers by the timeout afterwards.
		loadFuture.cancel(true);
	}
	
	private boolean isTimedOut(){
		return stopwatch.elapsed() > timeoutMs;
	}
	
	

}
