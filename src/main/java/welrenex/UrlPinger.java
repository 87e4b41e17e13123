/*
 * Fetches tracking URLs on a shared background executor and retries failures after a fixed delay.
 * ping queues one URL at once. pingWhenReady queues one task per URL, and each task first polls a
 * readiness callback every five seconds before fetching. The retry count and delay are static and
 * read when each task runs, so a setter call affects tasks that have not started yet.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UrlPinger {
    private static final Logger logger = LoggerFactory.getLogger(UrlPinger.class);

    private static final Executor executor;

    static {
        int maxActiveThreads = 50;
        int defaultThreadCount = 2;
        ExecutorWrapper wrapper = new ExecutorWrapper(Executors.newFixedThreadPool(defaultThreadCount));
        executor = ExecutorFactory.create(wrapper, wrapper, maxActiveThreads);
    }

    /**
     * Read inside each task at run time, not when the task is queued.
     */
    private static int maxRetries = 3;
    private static int retryDelay = 1000;
    private static int threadCount = 2;

    public static void setMaxRetries(int maxRetries) {
        UrlPinger.maxRetries = maxRetries;
    }

    public static void setRetryDelay(int retryDelay) {
        UrlPinger.retryDelay = retryDelay;
    }

    public static void setThreadCount(int threadCount) {
        UrlPinger.threadCount = threadCount;
    }

    /**
     * A null URL throws IllegalArgumentException, and a malformed one throws
     * MalformedURLException, which is an IOException. The Connection: close header asks the server
     * not to keep the connection open.
     */
    public static String fetchUrl(String url) throws HttpException, IOException {
        if (url == null)
            throw new IllegalArgumentException("Url must not be null.");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        return HttpFetcher.fetch(new URL(url), headers);
    }

    /**
     * Each waiting task occupies an executor thread while it polls. An interrupt during the sleep
     * is logged and polling continues. A null collection queues nothing.
     */
    public static void pingWhenReady(final Callback2<Boolean, Void> readyChecker, final Collection<String> urls) {
        if (urls == null) {
            return;
        }

        logger.info("tracking " + urls.size());

        for (final String url : urls) {


            executor.execute(new Runnable() {

                public void run() {

                    while (!(readyChecker.call(null))) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {

                            logger.error("ERROR:", ex);
                        }
                    }

                    logger.info("ping " + url);
                    pingWithRetries(url, maxRetries, retryDelay);
                }


            });
        }
    }


    /**
     * Retries by recursion. After each failure the method sleeps millisecondsDelay, then calls
     * itself with one fewer extraRetries if any remain. With the defaults (3, 1000), a URL that
     * always fails is tried four times, and the thread sleeps four times (about 4 s), because the
     * sleep comes before the retry check.
     */
    private static void pingWithRetries(String url, int extraRetries, int millisecondsDelay) {

        try {

            String out = fetchUrl(url);
            logger.info("ping response " + out);

        } catch (Exception ex) {

            logger.error("RETRYING... FAILED TRACKING " + url, ex);


            // A null URL fails in fetchUrl and is not retried.
            if (url != null) {


                try {
                    Thread.sleep(millisecondsDelay);
                    final String final1 = url;
                    try {
                        if (extraRetries > 0) {
                            pingWithRetries(final1, extraRetries - 1, millisecondsDelay);
                        }

                    } catch (Exception exi) {

                        logger.error("FAILED TRACKING " + final1, exi);

                    }

                } catch (InterruptedException ex2) {

                    logger.error("ERROR:", ex2);

                }

            }

        }


    }

    /**
     * Unlike pingWhenReady, this does not wait for any readiness check.
     */
    public static void ping(final String url) {
        executor.execute(new Runnable() {
            public void run() {
                logger.info("ping " + url);
                pingWithRetries(url, maxRetries, retryDelay);
            }
        });
    }
}
