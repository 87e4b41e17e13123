/*
 * Wires a disk-backed log event queue to a LogEventBatchRunner and exposes it as a JobRunner. One
 * disk cache stores job bodies keyed by string. A second stores a list of long ids that
 * PersistentQueue uses for its order. JobQueue joins the two, so queued jobs are kept on disk. The
 * runner is subclassed so that a failed batch that leaves it stopped schedules a delayed restart
 * when config2 allows it.
 */
package welrenex;

import welrenex.AdClientStateLoader.AdClientState;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class LogImpressionRunnerFactory 
{
	private static final Logger log = LoggerFactory.getLogger(LogImpressionRunnerFactory.class);

	private final LogEventBatchRunner impressionRunner;
	
	public JobRunner<JobBase> getImpressionRunner() 
	{
		return impressionRunner;
	}

	public LogImpressionRunnerFactory(final AdConfig3 config2, final Executor executor, ConfigService factory, Cache2<String, AdClientState> stateStore)
	{
		String deviceFamily = "";
        // deviceFamily is always empty at this point, so it always becomes prod, and every cache
        // folder lies under that segment of the base path.
        if("".equalsIgnoreCase(deviceFamily))
        	deviceFamily = "prod";
        
    	String basePath = "postitial-configuration/"+deviceFamily;
    	
    	CachePaths paths = new CachePaths(basePath);
    	
    	File cacheFolder = CachePaths.resolveDir(paths.eventJobCacheJsonPath, config2);
		SerializerPair<String> jsonEventSerializer = new SerializerPair<String>(new CacheSerializerWrapper<>(new EventConverter()),new CacheSerializerWrapper<> (new StringSerializer()));
		Cache<String, JobBase> jsonFileEventJobCache = DiskCacheFactory.open(cacheFolder, new CacheSerializerWrapper<String>(new KeyHasher()), new CacheLimit(), jsonEventSerializer);
		
    	File cacheFolder2 = CachePaths.resolveDir(paths.eventListCacheJsonPath, config2);
		LongListSerializer jsonSerializer2 = new LongListSerializer();
		Cache<String, LinkedList<Long>> jsonFileEventListCache = DiskCacheFactory.open(cacheFolder2, new CacheSerializerWrapper<String>(new KeyHasher()), jsonSerializer2);
		
		// Gives a fresh empty LinkedList on each create call and is handed to QueueStorage as its
		// source of new lists.
		EventListProvider<LinkedList<Long>> configProvider = new EventListProvider<LinkedList<Long>>() {
			
			public LinkedList<Long> newList() {
				return new LinkedList<Long>();
			}
			
			@Override
			public LinkedList<Long> create() {
				return newList();
			}
		};
		
		QueueStorage<LinkedList<Long>> eventStorage = new QueueStorage<LinkedList<Long>>("postitial-LogEventRunnerQueue", jsonFileEventListCache, configProvider);
		
		PersistentQueue<Long> eventList = new PersistentQueue<Long>(eventStorage);
		
		JobQueue<JobBase> logEventJobs = new JobQueue<JobBase>(eventList, jsonFileEventJobCache);
		
		impressionRunner = new LogEventBatchRunner(executor, logEventJobs, factory, stateStore)
		{
			@Override
			protected void onBatchFailed(List<JobBase> jobs)
			{
				super.onBatchFailed(jobs);
				// This check runs only after the base failure handling, and a restart is scheduled
				// only when the runner is then stopped and restarting is enabled.
				if (isStopped() && config2.isRestartEnabled())
				{
					// restart the job pool after a two minute pause
					executor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(120000L);
							} catch (InterruptedException e1)
							{
								// An interrupted sleep is logged, and the restart below still runs
								// at once.
								log.error("<LogImpressionRunnerFactory><1>, ERROR:", e1);
							}
							log.info("Restarting impression job pool.");
							impressionRunner.restart(false);
						}
					});
				} 
			}
			
		};
	}
}
