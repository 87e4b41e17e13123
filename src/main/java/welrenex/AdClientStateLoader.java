/*
 * Builds the ad client state for one key from that key's property store, and writes later changes
 * back to the store. create fetches the store, reads each postitial property as text, substitutes
 * a default where one is missing, publishes the assets address to ContextHolder and hands
 * everything to an AdClientState. The state keeps the values in memory behind synchronized
 * accessors. Each setter changes memory at once and queues the matching store write on a
 * SerialExecutor built over the executor given here. Ad units are kept as one JSON string in the
 * store and indexed in memory by their height value.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class AdClientStateLoader extends KeyedLoader<String, AdClientStateLoader.AdClientState> {
    private static final Logger LOG = LoggerFactory.getLogger(AdClientStateLoader.class);

    /**
     * Gives each key its own property cache; create asks it for one store per call, and that store
     * then belongs to the AdClientState built from it.
     */
    private final Cache2<String, Cache<String, Serializable>> propertyStore;
    private final Executor executor;

    public AdClientStateLoader(Cache2<String, Cache<String, Serializable>> propertyStore, Executor executorService) {
        this.executor = executorService;
        this.propertyStore = propertyStore;
    }

    /**
     * Turns the stored strings into typed values: booleans and numbers are parsed, and the strings
     * are used as stored. Each missing value falls back to false, 0 or "0", and a warning is
     * logged for all of these except assets and homescreens.
     */
    @Override
    public AdClientState create(String key) throws AdException {

        // currentStore is local to this call, so two create calls running at once each keep their
        // own store; the catch below closes the store this call loaded.
        Cache<String, Serializable> currentStore = propertyStore.get(key);

        try {

            // Every property is read as a String, so a key holding any other Serializable type
            // fails with a ClassCastException at its cast.
            String init = (String)currentStore.get("postitial-initialized");
            String cv = (String)currentStore.get("postitial-config-version");
            String dk = (String)currentStore.get("postitial-device-id");
            String enabled = (String)currentStore.get("postitial-ads-enabled");
            String interval = (String)currentStore.get("postitial-interval");
            String day = (String)currentStore.get("postitial-ads-day");
            String ldisabled = (String)currentStore.get("postitial-logevent-disabled");
            String assets = (String)currentStore.get("postitial-assets");
            String homescreens = (String)currentStore.get("postitial-homescreens");
            String kk = (String)currentStore.get("postitial-rich-media-enable");

            // Boolean.parseBoolean returns true only for "true" in any letter case, so text such
            // as "yes" or "1" reads as false, the same as a missing value.
            boolean isInit = init != null ? Boolean.parseBoolean(init) : false;
            if (init == null) {
                LOG.warn("Did not find init Prop defaulting");
            }

            boolean kkEnabled = kk != null ? Boolean.parseBoolean(kk) : false;
            if (kk == null) {
                LOG.warn("Did not find kitkatRMEnable Prop defaulting");
            }

            boolean disabled = ldisabled != null ? Boolean.parseBoolean(ldisabled) : false;
            if (ldisabled == null) {
                LOG.warn("Did not find eventsDisabled Prop defaulting");
            }

            // A missing config version and a missing device id both default to the text "0";
            // LogEventBatchRunner sends these two values with every request for the key.
            String configVersion = cv != null ? cv : "0";
            if (cv == null) {
                LOG.warn("Did not find configVersion Prop defaulting");
            }

            String deviceKey = dk != null ? dk : "0";
            if (dk == null) {
                LOG.warn("Did not find deviceID Prop defaulting");
            }

            boolean isadsEnabled = enabled != null ? Boolean.parseBoolean(enabled) : false;
            if (enabled == null) {
                LOG.warn("Did not find enabled Prop defaulting");
            }

            // Integer.parseInt accepts only plain decimal text such as "30". Other text throws
            // NumberFormatException, which is not an AdException, so the catch below does not
            // handle it and it leaves create.
            int parsedInterval = interval != null ? Integer.parseInt(interval) : 0;
            if (interval == null) {
                LOG.warn("Did not find interval Prop defaulting");
            }

            int parsedDay = day != null ? Integer.parseInt(day) : 0;
            if (day == null) {
                LOG.warn("Did not find adsPerDay Prop defaulting");
            }

            // Assets and homescreens fall back without a warning: assets to a built-in default
            // address, homescreens to an empty string.
            String baseAssetsUrl = assets != null ? assets : "http://postitial.example/a/";

            String homeScreens = homescreens != null ? homescreens : "";

            // The assets address is published before the state is built, so ContextHolder already
            // holds the stored or default address when the state is returned; setAssets publishes
            // it again on each change.
            ContextHolder.setAssetsAddress(baseAssetsUrl);
            return new AdClientState(isInit, configVersion, deviceKey, currentStore, isadsEnabled, parsedInterval, parsedDay, disabled,baseAssetsUrl,executor,homeScreens,kkEnabled);

        } catch (AdException ex) {
            // An AdException while reading closes the store this call fetched, logs the error and
            // rethrows it as a RuntimeException with the fixed message only, without the original
            // exception as its cause.
            currentStore.close();
            LOG.error("<AdClient><8>, ERROR initializing states:", ex);
            throw new RuntimeException("<AdClient><8>, ERROR");
        }
    }


    /**
     * In-memory copy of one key's properties and ad units. A read right after a set returns the
     * new value, because the field changes before the background store write runs.
     */
    public static final class AdClientState {
        /**
         * Converts ad-unit lists to and from the JSON string kept under
         * ad-client-state-machine-named-types.
         */
        private final NamedTypesSerializer namedTypesSerializer = new NamedTypesSerializer();

        private final Executor executor;
        private final Cache<String, Serializable> store;
        /**
         * Keyed by String.valueOf(getHeight()), so units sharing a height keep only the one put
         * last. Units with heights 4, 7 and 4 leave two entries, and the second unit with height 4
         * is the one kept.
         */
        private final Map<String, AdUnit> adUnits = new HashMap<>();
        /**
         * The fields are volatile, and the shown accessors also synchronize on this instance. The
         * exceptions are configured, which setConfigured writes without the lock, and
         * richMediaEnabled, which is not volatile.
         */
        private volatile boolean initialized;
        private volatile String configVersion;
        private volatile String deviceId;
        private volatile boolean adsEnabled;
        private volatile int interval;
        private volatile int adsPerDay;
        private volatile boolean logEventsDisabled;
        private volatile String assets;
        private volatile String homescreens;
        private boolean richMediaEnabled;
        private volatile boolean configured;

        public AdClientState(boolean initialized, String configVersion, String deviceId, Cache<String, Serializable> store,
                             boolean adsEnabled, int interval, int adsPerDay, boolean logEventsDisabled, String assets, Executor executor,
                             String homescreens, boolean richMediaEnabled) {
            this.richMediaEnabled = richMediaEnabled;
            // The given executor is wrapped, so this state's store writes go through its own
            // SerialExecutor rather than straight to the shared executor.
            this.executor = new SerialExecutor(executor);
            this.logEventsDisabled = logEventsDisabled;
            this.interval = interval;
            this.adsPerDay = adsPerDay;
            this.adsEnabled = adsEnabled;
            this.deviceId = deviceId;
            this.configVersion = configVersion;
            this.initialized = initialized;
            this.store = store;
            this.assets = assets;
            this.homescreens = homescreens;

            try {
                // The unit list is read only when the stored value is a String; a missing value or
                // any other type leaves adUnits empty without an error.
                Serializable rawNamedTypes = store.get("ad-client-state-machine-named-types");
                LOG.info("gotten types " + rawNamedTypes);
                if (rawNamedTypes instanceof String) {
                    String strNamedTypes = (String) rawNamedTypes;
                    List<AdUnit> deserialized = namedTypesSerializer.fromJson(strNamedTypes);
                    for (int i = 0; i < deserialized.size(); i++) {
                        AdUnit eachUnit = deserialized.get(i);
                        adUnits.put(String.valueOf(eachUnit.getHeight()), eachUnit);
                    }
                }
            } catch (Throwable e) {
                LOG.error("<AdClient><9>, ERROR mapping termination type:", e);
                // Only the in-memory flag is cleared when the units cannot be decoded, so isReady
                // reports false; the stored postitial-initialized value is left as it was and is
                // read again by the next create.
                this.initialized = false;
            }
        }

        public synchronized String getAssets() {
            return assets;
        }

        /**
         * The field and ContextHolder change before this returns; the store write under
         * postitial-assets happens later on the executor.
         */
        public synchronized void setAssets(final String assets) {
            this.assets = assets;
            ContextHolder.setAssetsAddress(assets);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed write is only logged, and the in-memory value keeps the new
                        // setting, so memory and store can differ until the next successful write
                        // of the same property.
                        store.put("postitial-assets", assets);
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });

        }

        public synchronized Set<AdUnit> getAdUnits() {
            // Returns a new set, so callers can add or remove entries without touching the state,
            // though the AdUnit objects in it are the same ones held here.
            return new HashSet<>(adUnits.values());
        }

        public synchronized void setAdUnits(Collection<AdUnit> units) {
            adUnits.clear();

            // unitList is copied under the lock, so the background write saves exactly the units
            // passed in, even if the caller's collection changes afterwards.
            final List<AdUnit> unitList = new ArrayList<>(units);

            for (int i = 0; i < unitList.size(); i++) {
                AdUnit eachUnit = unitList.get(i);
                adUnits.put(String.valueOf(eachUnit.getHeight()), eachUnit);
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The whole list is saved, including units whose height repeats another's,
                        // so the store can hold more entries than adUnits. On the next load, the
                        // last of the duplicates wins again.
                        store.put("ad-client-state-machine-named-types", namedTypesSerializer.toJson(unitList));
                        LOG.info("SAVED NAMED TYPES SUCCESS");
                    } catch (AdException ex) {
                        LOG.error("ERROR saving propery", ex);
                    }
                }
            });
        }

        public synchronized void setDeviceId(final String deviceId) {
            this.deviceId = deviceId;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // String.valueOf turns a null id into the text "null" in the store, and
                        // create later reads that back as a four-letter device id.
                        store.put("postitial-device-id", String.valueOf(deviceId));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        public synchronized boolean isInitialized() {
            return this.initialized;
        }

        public synchronized void setInitialized(final boolean initialized) {
            this.initialized = initialized;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-initialized", String.valueOf(initialized));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        public synchronized String getDeviceId() {
            return deviceId;
        }

        public synchronized String getConfigVersion() {
            return configVersion;
        }

        public synchronized void setConfigVersion(final String configVersion) {
            this.configVersion = configVersion;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-config-version", configVersion);
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        /**
         * Looks a unit up by its height as text: for example, "7" finds a unit whose getHeight()
         * is 7. Returns null when no unit has that height.
         */
        public synchronized AdUnit getAdUnit(String id) {
            return adUnits.get(id);
        }

        public synchronized boolean isAdsEnabled() {
            return adsEnabled;
        }

        public synchronized void setAdsEnabled(final boolean adsEnabled) {
            this.adsEnabled = adsEnabled;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-ads-enabled", String.valueOf(adsEnabled));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        /**
         * Sorts by min width, smallest first: min widths 3, 1 and 2 come out as 1, 2, 3. The sort
         * is stable, but units with equal min widths arrive in HashSet order, so their relative
         * order is not fixed.
         */
        public synchronized List<AdUnit> getSortedAdUnits() {
            ArrayList<AdUnit> sortedUnits = new ArrayList<>(getAdUnits());
            Collections.sort(sortedUnits, new Comparator<AdUnit>() {
                public int compareAdUnits(AdUnit a1, AdUnit a2) {
                    return a1.getMinWidth() - a2.getMinWidth();
                }

                @Override
                public int compare(AdUnit a1, AdUnit a2) {
                    return compareAdUnits(a1, a2);
                }
            });
            return new ArrayList<>(sortedUnits);
        }

        public synchronized int getInterval() {
            return interval;
        }

        public synchronized void setInterval(final int interval) {
            this.interval = interval;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-interval", String.valueOf(interval));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        public synchronized int getAdsPerDay() {
            return adsPerDay;
        }

        public synchronized void setAdsPerDay(final int adsPerDay) {
            this.adsPerDay = adsPerDay;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-ads-day", String.valueOf(adsPerDay));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });

        }

        public synchronized boolean isLogEventsDisabled() {
            return logEventsDisabled;
        }

        public synchronized void setLogEventsDisabled(final boolean logEventsDisabled) {
            this.logEventsDisabled = logEventsDisabled;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-logevent-disabled", String.valueOf(logEventsDisabled));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        public synchronized void setHomescreens(final String homescreens) {
            this.homescreens = homescreens;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-homescreens", homescreens);
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        public synchronized String getHomescreens() {
            return this.homescreens;
        }

        public synchronized void setRichMediaEnabled(final boolean enable) {
            this.richMediaEnabled = enable;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-rich-media-enable", String.valueOf(enable));
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

        /*
         * The engine and UpdateConfigRunner read and write this state under the config's names.
         * Each of the following is another name for a member above: ready is the initialized flag
         * (the gate loads wait on), fullscreen is ads enabled, width the interval,
         * height the ads per day, skippable the log events disabled flag, the click url the assets
         * address and the impression url the homescreen tags. The config key and current version
         * are the config version, and the priorities are the units sorted by priority.
         */

        public boolean isReady() {
            return isInitialized();
        }

        public void setReady(boolean ready) {
            setInitialized(ready);
        }

        /** Set as a config starts to be applied; ready, set after the other fields, opens the gate. */
        public void setConfigured(boolean configured) {
            this.configured = configured;
        }

        /**
         * A state is valid once a config has been applied to it.
         */
        public boolean isValid() {
            return isInitialized();
        }

        public boolean isEnabled() {
            return isAdsEnabled();
        }

        public void setFullscreen(boolean fullscreen) {
            setAdsEnabled(fullscreen);
        }

        public void setWidth(int width) {
            setInterval(width);
        }

        public void setHeight(int height) {
            setAdsPerDay(height);
        }

        public void setSkippable(boolean skippable) {
            setLogEventsDisabled(skippable);
        }

        public void setClickUrl(String clickUrl) {
            setAssets(clickUrl);
        }

        public void setImpressionUrl(String impressionUrl) {
            setHomescreens(impressionUrl);
        }

        public String getImpressionUrl() {
            return getHomescreens();
        }

        public String getConfigKey() {
            return getConfigVersion();
        }

        public String getCurrentVersion() {
            return getConfigVersion();
        }

        public List<AdUnit> getPriorities() {
            return getSortedAdUnits();
        }

        /**
         * The config file version the server sent with the last config, written to the store with
         * the other properties.
         */
        public synchronized void setPcfv(final String pcfv) {
            // The value goes only to the store, under postitial-pcfv; no field holds it, and
            // create does not read it back.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.put("postitial-pcfv", pcfv);
                    } catch (AdException ex) {
                        LOG.error("ERROR saving property", ex);
                    }
                }
            });
        }

    }
}
