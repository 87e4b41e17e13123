/*
 * Keeps a static copy of the IP address from IpLookup. start fetches it once on the calling thread
 * and then schedules a refresh every thirty minutes on a Timer. getIpAddress returns the last
 * fetched value, or an empty string before any fetch succeeds.
 */
package welrenex;

import java.util.Timer;
import java.util.TimerTask;

public class IpAddressUpdater {
    private static final Logger LOG = LoggerFactory.getLogger(EventLogger.class);

    private static String ipAddress = "";
    private static Timer timer;
    private static boolean updating = false;


    public static void start() {
        // The timer starts once, on the first start.
        if (timer == null) {
            refreshIpAddress(true);

            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshIpAddress(true);
                }
            }, 1000 * 60 * 30, 1000 * 60 * 30); // Update every thirty minutes
        }
    }

    public static void refreshIpAddress(boolean async) {
        // An async call returns at once while another update is running, while a non-async call
        // always fetches. A failed fetch keeps the previous address.
        if (async && updating) { return; }
        updating = true;

        Stopwatch2 sw = new Stopwatch2();

        sw.start();
        try {
            ipAddress = IpLookup.fetchIpAddress();
        } catch (AdException e) {
            LOG.error("ERROR:", e);
        }
        updating = false;
        LOG.info("TIMINGLOGS updateIPaddress: " + sw.elapsed());
    }

    public static String getIpAddress() {
        return ipAddress;
    }

}
