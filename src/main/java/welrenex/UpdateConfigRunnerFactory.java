/*
 * Builds an UpdateConfigRunner whose job queue is stored on disk. One cache holds ConfigUpdateJob
 * bodies keyed by string, another holds the list of long ids that orders the PersistentQueue, and
 * JobQueue combines them. The runner is subclassed so that when a run ends with it stopped and
 * restarting enabled in config2, a delayed restart is scheduled on the same executor.
 */
package welrenex;

import welrenex.AdClientStateLoader.AdClientState;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UpdateConfigRunnerFactory
{
	private static final Logger log = LoggerFactory.getLogger(UpdateConfigRunnerFactory.class);

	private final UpdateConfigRunner updateRunner;

	public UpdateConfigRunner getUpdateRunner()
	{
		return updateRunner;
	}

	public UpdateConfigRunnerFactory(final AdConfig3 config2, final Executor executor, ConfigService configService, final Cache2<String, AdClientState> stateCache)
	{
		String deviceFamily = "";
        // deviceFamily is always empty here, so it always becomes prod, and both cache folders sit
        // under that path.
        if("".equalsIgnoreCase(deviceFamily))
        	deviceFamily = "prod";
        
    	String basePath = "postitial-configuration/"+deviceFamily;
		
    	CachePaths paths = new CachePaths(basePath);
		
    	File cacheFolder = CachePaths.resolveDir(paths.configJobCacheJsonPath, config2);
		SerializerPair<String> jsonEventSerializer = new SerializerPair<String>(new CacheSerializerWrapper<>(new ConfigUpdateConverter()),new CacheSerializerWrapper<> (new StringSerializer()));
		Cache<String, ConfigUpdateJob> jsonFileEventJobCache = DiskCacheFactory.open(cacheFolder, new CacheSerializerWrapper<String>(new KeyHasher()), new CacheLimit(), jsonEventSerializer);
		
    	File cacheFolder2 = CachePaths.resolveDir(paths.configListCacheJsonPath, config2);
		LongListSerializer jsonSerializer2 = new LongListSerializer();
		Cache<String, LinkedList<Long>> jsonFileEventListCache = DiskCacheFactory.open(cacheFolder2, new CacheSerializerWrapper<String>(new KeyHasher()), jsonSerializer2);
		
		// Gives a new empty LinkedList on each provide call for the queue storage.
		ConfigProvider<LinkedList<Long>> configProvider = new ConfigProvider<LinkedList<Long>>() {
			
			public LinkedList<Long> newList() {
				return new LinkedList<Long>();
			}
			@Override
			public LinkedList<Long> provide() {
				return newList();
			}
		};
		
		QueueStorage<LinkedList<Long>> eventStorage = new QueueStorage<LinkedList<Long>>("postitial-UpdateConfigRunnerQueue", jsonFileEventListCache, configProvider);
		
		PersistentQueue<Long> eventList = new PersistentQueue<Long>(eventStorage);
		
		JobQueue<ConfigUpdateJob> logEventJobs = new JobQueue<ConfigUpdateJob>(eventList, jsonFileEventJobCache);
		
		updateRunner = new UpdateConfigRunner(executor, logEventJobs, configService, stateCache)
		{
			@Override
			protected void afterRun()
			{
				// The base afterRun in UpdateConfigRunner is empty, so the check below is the only
				// work done after a run.
				super.afterRun();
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
								// The sleep holds one executor thread for two minutes before
								// restart(false) is called; if it is interrupted, the restart
								// happens at once after logging.
								Thread.sleep(120000L);
							} catch (InterruptedException e1)
							{
								log.error("<UpdateConfigRunnerFactory><1>, ERROR:", e1);
							}
							log.info("Restarting update config job pool.");
							updateRunner.restart(false);
						}
					});
				} 
			}
		};
	}
}
