package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Config update jobs put in the persistent config queue are still there, in order, when the queue
 * is built anew over the same directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An AdConfig3 whose only answer is getFile: directories under root. */
    private static AdConfig3 configOver(final File root) {
        return (AdConfig3) Proxy.newProxyInstance(AdConfig3.class.getClassLoader(), new Class<?>[] {AdConfig3.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Any other method gets null. A method with a primitive return type would
                        // then throw NullPointerException, which is why isRestartEnabled answers
                        // false.
                        if (method.getName().equals("getFile")) {
                            return new File(root, (String) args[0]);
                        }
                        if (method.getName().equals("isRestartEnabled")) {
                            return false;
                        }
                        return null;
                    }
                });
    }

    /** The config queue built the way UpdateConfigRunnerFactory builds it. */
    private static JobQueue<ConfigUpdateJob> configQueue(AdConfig3 config) {
        // Every queue built here opens the same directories under the config's root. That is what
        // lets a later call read what an earlier one wrote.
        CachePaths paths = new CachePaths("postitial-configuration/prod");
        File cacheFolder = CachePaths.resolveDir(paths.configJobCacheJsonPath, config);
        SerializerPair<String> jsonEventSerializer = new SerializerPair<String>(new CacheSerializerWrapper<>(new ConfigUpdateConverter()), new CacheSerializerWrapper<>(new StringSerializer()));
        // The job cache holds the jobs themselves. The list cache below holds only their Long ids,
        // in order.
        Cache<String, ConfigUpdateJob> jobCache = DiskCacheFactory.open(cacheFolder, new CacheSerializerWrapper<String>(new KeyHasher()), new CacheLimit(), jsonEventSerializer);

        File cacheFolder2 = CachePaths.resolveDir(paths.configListCacheJsonPath, config);
        Cache<String, LinkedList<Long>> listCache = DiskCacheFactory.open(cacheFolder2, new CacheSerializerWrapper<String>(new KeyHasher()), new LongListSerializer());

        // This supplies the list used when no list is stored yet.
        ConfigProvider<LinkedList<Long>> emptyList = new ConfigProvider<LinkedList<Long>>() {
            @Override
            public LinkedList<Long> provide() {
                return new LinkedList<Long>();
            }
        };
        QueueStorage<LinkedList<Long>> storage = new QueueStorage<LinkedList<Long>>("postitial-UpdateConfigRunnerQueue", listCache, emptyList);
        // The order lives in the persistent id list. The jobs are looked up by those ids in the
        // job cache.
        return new JobQueue<ConfigUpdateJob>(new PersistentQueue<Long>(storage), jobCache);
    }

    private static List<String> placements(JobQueue<ConfigUpdateJob> queue) {
        List<String> ids = new ArrayList<String>();
        for (ConfigUpdateJob job : queue) {
            ids.add(job.getPlacementId());
        }
        return ids;
    }

    @Test
    public void queuedConfigUpdatesSurviveRebuildingTheQueue() {
        AdConfig3 config = configOver(tmp.getRoot());

        JobQueue<ConfigUpdateJob> first = configQueue(config);
        first.add(new ConfigUpdateJob("placement-a"));
        first.add(new ConfigUpdateJob("placement-b"));
        first.add(new ConfigUpdateJob("placement-c"));

        // No close or flush happens between the adds and this rebuild, so each add must reach disk
        // as it is made.
        JobQueue<ConfigUpdateJob> second = configQueue(config);
        assertEquals(3, second.size());
        assertEquals(java.util.Arrays.asList("placement-a", "placement-b", "placement-c"), placements(second));

        // A job taken off the rebuilt queue is gone for the next one; the rest keep their order.
        assertEquals("placement-a", second.poll().getPlacementId());
        second.add(new ConfigUpdateJob("placement-d"));

        JobQueue<ConfigUpdateJob> third = configQueue(config);
        assertEquals(java.util.Arrays.asList("placement-b", "placement-c", "placement-d"), placements(third));
        // A job read back holds only what is stored: the placement id, no pushed config.
        assertNull(third.peek().getConfig());
    }
}
