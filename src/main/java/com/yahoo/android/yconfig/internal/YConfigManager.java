/*
 * Manages experiment configuration, usually through the shared instance from getInstance.
 * Construction starts a background thread that merges the cached experiment snapshot with the
 * default config and then marks the manager ready, and snapshot readers block until then. Fetches,
 * loads, resets and cookie work run one at a time on a single-thread executor. doFetch builds
 * FetchParams with a transport and a callback and hands them to the config state machine. The
 * callback reports through listeners posted to the main thread and drains the queue of pending
 * cookie stores, while push messages and cookie changes start fetches or resets.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.quatador.mobile.shadowfax.adm.ShadowfaxADMNotificationFilter;
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter;
import com.yahoo.android.yconfig.internal.state.Starting;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import analytics.AnalyticsUtil;
import cache.CacheStore;
import cache.CacheStoreImpl;
import config.ConfigBooleanRes;
import config.ConfigError;
import config.ConfigListener;
import config.ConfigProvider;
import config.ConfigSession;
import config.ConfigStringRes;
import config.ConfigUpdateListener;
import config.Environment;
import cookies.ConfigDatabase;
import cookies.ConfigDatabaseFactory;
import app.telemetry2.CookieData;
import experiments.ExperimentLoader;
import util.ConfigUtils;
import app.logging.AppLogger;
import statemachine.ConfigFactory;
import statemachine.ConfigStore;
import storage.ConfigJsonStore;
import timing.TimingLogger;
import app.config.yconfig.ConfigParameters;
import app.config.yconfig.RequestFactory;
import user.UserIdStore;
import app.util2.Utils;

/**
 * Initiate and fetch config data async and provides methods to access config snapshot and config
 * settings.
 */
public class YConfigManager extends ConfigProvider {
    private static final String YCONFIG_TAG = "YCONFIG";

    /**
     * Passed as the options of cookie-driven fetches; its onCookieProcessed drops the processed
     * cookie store from the pending queue and starts the next one. Assigned only at the end of
     * init.
     */
    private EventType notificationListener;

    /**
     * Assigns the static cache store before init, because init and the load thread it starts both
     * write to it; each new instance replaces the store seen by all instances.
     */
    public YConfigManager(Context context) {
        cacheStore = new CacheStoreImpl();
        init(context);
    }

    /**
     * readyLock pairs with the ready flag for wait/notify; waitLock is handed to every
     * ConfigSession and notified after each completed fetch; countLock and errorLock guard the
     * static counters. All are static and shared by every instance.
     */
    private static final Object readyLock = new Object();
    private static final Object waitLock = new Object();
    private static final Object countLock = new Object();
    private static final Object errorLock = new Object();
    /**
     * Process-wide tallies exposed through getEventCount and getErrorCount; incremented only under
     * their locks, read without them.
     */
    private static int eventCount = 0;
    private static int errorCount = 0;
    /**
     * Set by the load thread when the JSON store reports override mode; once true, doFetch and
     * loadConfig return early for the rest of the process.
     */
    private static boolean disabled = false;

    private ConfigStore configStore;
    private ConfigMeta settings;
    private FetchParams fetchTask;
    private Environment environment;
    private RequestFactory requestFactory;
    private ExperimentLoader experimentLoader;
    private Context context;
    private String experimentsFileName;
    private SdkInfoRegistry deviceInfo;
    private ExperimentStore identityProvider;
    private ConfigDatabase cookieJar;

    private ExperimentManager configResult;
    private FilterStore localOverrides;
    /**
     * Listener callbacks are posted here so they run on the main thread, whatever thread finished
     * the fetch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConfigListener> listeners = new ArrayList<ConfigListener>();
    /**
     * Re-entry guard for fetchConfig: set there, cleared when a fetch completes or when the
     * network is unavailable.
     */
    private volatile boolean fetchInProgress = false;

    /** The flag returns true when experiment loaded from disk and ready to be used. */
    private volatile boolean ready = false;

    /** Set to true once a fetch has finished. */
    private volatile boolean fetchFinished = false;

    /**
     * Listeners handed to loadConfig while a fetch is pending; access is synchronized on the list
     * itself. Only the first queued listener starts a fetch, and a forced-refresh completion
     * empties the list.
     */
    private ArrayList<ConfigUpdateListener> updateListeners = new ArrayList<ConfigUpdateListener>();
    /**
     * One worker thread, so reset, load, fetch and cookie tasks run in submission order and never
     * overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when a cached snapshot parses to a non-null object, cleared at the start of each reset.
     */
    private volatile boolean loaded = false;
    /**
     * Opened by notifyListenersFetchDone each time a fetch completes.
     */
    final ConditionVariable loadedSignal = new ConditionVariable();
    /**
     * When above zero, the next doFetch sleeps a random 1 to retryCount seconds before its
     * request.
     */
    private volatile int retryCount = 0;
    /**
     * Set only after that sleep completes, so the backoff is applied at most once per instance; an
     * interrupted sleep leaves it false and allows another try.
     */
    private volatile boolean delayApplied = false;
    /**
     * Copied into each FetchParams as its retry count.
     */
    private volatile int attemptCount = 0;
    /**
     * Source of the primary and assigned values written to the cache store after each merge; reset
     * wipes it and a new ConfigUpdater is bound to it.
     */
    private ConfigSourceHolder sessionInfo;
    /**
     * Receives merged values; replaced by reset2 with a new updater on the same session holder.
     */
    private ConfigUpdater cacheWriter;
    private int sequence = 0;
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile ConfigProvider sharedInstance;
    /**
     * Captured when the instance is created, before the constructor body runs, so the init
     * duration logged at the end of init includes field setup.
     */
    private long startTime = SystemClock.elapsedRealtime();
    /**
     * Static and replaced by each constructor; getCacheStore returns null until the first instance
     * exists.
     */
    private static CacheStore cacheStore;
    private static CookieStore cookieStore = (new CookieManager()).getCookieStore();

    /**
     * Pending cookie stores keyed by name. processPendingCookies fetches with one entry at a time
     * and the notification listener removes it once processed. A concurrent map, since it is read
     * and changed from more than one thread.
     */
    private static Map<String, CookieStore> cookieStores = new ConcurrentHashMap<>();

    private UserIdStore userIdStore;

    /**
     * Wakes every thread waiting on waitLock, the monitor each ConfigSession receives from
     * getSnapshotWithOptions.
     */
    private void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Drops the stored snapshot named en and resets both index keys to "0"; exceptions are counted
     * and logged, not rethrown.
     */
    private void clearCache(String en) {
        try {
            if (getCacheStore() != null) {
                getCacheStore().put("_ycupdidx", "0");
                getCacheStore().put("_ycidx", "0");
            }
            ConfigJsonStore.remove(en);
            ConfigJsonStore.commit();
        } catch (Exception e) {
            incrementErrorCount();
            AppLogger.warnWithCause(YCONFIG_TAG, "Exception ", e);
        }
    }

    /**
     * Removes the index, update and primary-value keys so a reset starts without stale
     * bookkeeping; does nothing before a cache store exists.
     */
    private void clearCacheKeys() {
        CacheStore cacheStore;
        if ((cacheStore = getCacheStore()) != null) {
            cacheStore.remove("_ycupd");
            cacheStore.remove("_ycupdidx");
            cacheStore.remove("_ycidx");
            cacheStore.remove("_t");
            cacheStore.remove(CacheStore.KEY_Y);
        }
    }

    /**
     * Queued on the executor, so the reset runs after any load or fetch already submitted and
     * before a loadConfig submitted right after it, which handlePushAction relies on.
     */
    public void reset2(boolean hard) {
        AppLogger.debug(YCONFIG_TAG, "Triggered reset() with isHardReset: " + hard);
        this.executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        loaded = false;
                        String eventName = null;
                        if (hard) {
                            eventName = "hardreset";
                        } else {
                            eventName = "reset";
                        }
                        // Logs the reset under its own event name, "reset" or "hardreset", before
                        // any state is cleared.
                        logPushEvent(eventName);
                        AnalyticsUtil.shutdown();
                        // Clears session values, stored snapshots and cache keys in turn, then
                        // binds a new updater to the cleared session before config is applied
                        // again.
                        sessionInfo.reset();
                        ConfigJsonStore.reset();
                        clearCacheKeys();
                        cacheWriter = new ConfigUpdater(sessionInfo);
                        // With an empty cached snapshot the merge is built from the default config
                        // alone.
                        applyCachedConfig(loadDefaultConfigString(), "", "");
                        // A hard reset also wipes local overrides and settings, then kills the
                        // process, so nothing queued after it on the executor runs.
                        if (hard) {
                            localOverrides.clear();
                            settings.clearAll();
                            Process.killProcess(Process.myPid());
                        }
                    }
                });
    }

    /**
     * Ordinary fetch: no store key, no cookie store and no notification options, against the
     * configured environment.
     */
    private void fetchWithReason(RefreshType state) {
        this.doFetch(state, "", null, null, this.environment);
    }

    /**
     * Runs on the executor thread. Builds the request for the given reason and starts it through
     * the state machine; en and store identify a pending cookie store and are empty and null for
     * ordinary fetches.
     */
    private void doFetch(
            RefreshType reason,
            String en,
            CookieStore store,
            EventType notificationListener,
            Environment env) {
        if (isDisabled()) return;
        // Backoff example: with retryCount 3, randomDelayMillis returns 1000, 2000 or 3000 ms;
        // either bypass flag skips the wait.
        if (retryCount > 0
                && !delayApplied
                && !ConfigJsonStore.isDelayBypassed()
                && !ConfigJsonStore.isDelayBypassedFor(this.context)) {
            try {
                Thread.sleep(randomDelayMillis(retryCount));
                delayApplied = true;
            } catch (InterruptedException e) {
                AppLogger.debug(YCONFIG_TAG, "Exception while delaying the network request");
            }
        }
        // When the network is down this returns before fetchTask or its callback exist. No
        // listener is notified, and fetchInProgress is cleared so a later fetchConfig can run.
        if (!ConfigUtils.isNetworkAvailable(this.context)) {
            AppLogger.debug(YCONFIG_TAG, "Network is not reachable");
            fetchInProgress = false;
            return;
        }
        // These three reasons also report to the update listeners; any other reason reaches only
        // the plain listeners and the last-fetch time.
        final boolean isForceRefresh =
                RefreshType.FORCE_REFRESH.equals(reason)
                        || RefreshType.CAUTIOUSLY_FORCE_REFRESH.equals(reason)
                        || RefreshType.MAIL_FORCE_REFRESH.equals(reason);
        String reasonNumberString = reason.toString();
        // A new FetchParams per call; the field keeps the latest one.
        fetchTask = new FetchParams();
        // The URL depends on the environment and the debug setting; the parameters carry SDK
        // versions, device, advertiser and Android ids, local filters, the optional cookie store
        // and the reason.
        fetchTask.transport =
                requestFactory.createTransport(
                        env.getUrl(settings.isDebug(), this.context),
                        new ConfigParameters(
                                this.context,
                                deviceInfo.getAllSdkInfo(),
                                cacheStore.getDeviceId(),
                                this.getIdentityValue(),
                                localOverrides.getFilterCache(),
                                cacheStore.getAdvertiserId(),
                                cacheStore.getAndroidId(),
                                store,
                                reason,
                                reasonNumberString));
        fetchTask.refreshType = reason;
        fetchTask.options = notificationListener;
        fetchTask.context = this.context;
        fetchTask.retryCount = attemptCount;
        // Empty for ordinary fetches; for cookie-driven fetches it names the pending cookie store
        // being processed.
        fetchTask.transport.setKey(en);
        // Invoked by the state machine on whatever thread it uses; listener work is posted to the
        // main thread.
        fetchTask.callback =
                new FetchCallback() {
                    @Override
                    public void onStart() {
                        if (settings.isDebug()) {
                            AppLogger.debug(YCONFIG_TAG, "Fetch finished");
                        }
                        // This handler treats the fetch as finished: it clears fetchInProgress,
                        // opens loadedSignal and tells listeners onComplete; forced refreshes also
                        // tell update listeners their updates are cleared and empty that list.
                        if (!isForceRefresh) {
                            notifyListenersFetchDone();
                        } else {
                            notifyListenersFetchDone();
                            dispatchUpdatesCleared();
                        }
                        // Wakes sessions waiting on waitLock, then moves on to the next queued
                        // cookie store, if any.
                        notifyWaiters();
                        processPendingCookies();
                    }

                    @Override
                    public void onError(ConfigError e) {
                        if (settings.isDebug()) {
                            AppLogger.debug(YCONFIG_TAG, "Error occured while fetching" + ":" + e);
                        }
                        // Errors always reach the plain listeners and reach the update listeners
                        // only for forced refreshes.
                        if (!isForceRefresh) {
                            notifyListenersError(e);
                        } else {
                            notifyListenersError(e);
                            dispatchUpdateError(e);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (settings.isDebug()) {
                            AppLogger.debug(YCONFIG_TAG, "Fetch succeeded");
                        }
                        // Success records the fetch time; for forced refreshes
                        // dispatchUpdateSuccess stores it again and notifies update listeners.
                        if (!isForceRefresh) {
                            saveLastFetchTime();
                        } else {
                            saveLastFetchTime();
                            dispatchUpdateSuccess();
                        }
                    }
                };
        // Hands the request to the state machine in its Starting state; from here on the callback
        // drives notification.
        configStore.transition(Starting.class, fetchTask, null);
    }

    /**
     * Merges the default config with a cached snapshot and publishes the result through
     * cacheWriter and the cache store. enabledBuckets names the stored snapshot to drop if
     * cachedConfig is not valid JSON.
     */
    private void applyCachedConfig(
            String defaultConfig, String cachedConfig, String enabledBuckets) {
        long startTime = SystemClock.elapsedRealtime();
        ConfigParser parser = new ConfigParser();
        Map<PropertyKey, Object> propertyValues = null;
        StringBuilder builder = new StringBuilder();
        try {
            // Features and experiments are both parsed from the default config; putAll lets an
            // experiment value replace a feature value under the same key. If parsing throws,
            // propertyValues is null or holds features only, and the error is counted.
            propertyValues = parser.parseFeatures(experimentLoader, defaultConfig, null);
            Map<PropertyKey, Object> experiments =
                    parser.parseExperiments(experimentLoader, defaultConfig, null);
            propertyValues.putAll(experiments);
        } catch (Exception ignored) {
            this.incrementErrorCount();
        }
        // Empty containers stand for no cache, so an absent or invalid snapshot still yields a
        // merge of defaults only.
        HashMap<PropertyKey, ExperimentValueHolder> cachedValues = new HashMap<>();
        HashMap<String, String> cachedExperimetsInfo = new HashMap<>();
        List<Long> cachedCheckPoints = new ArrayList<>();
        String cachedLog = "";

        try {
            // creating an instance of Gson
            Gson gson = new Gson();
            // parsing the cached snapshot from JSON
            ExperimentsSnapshot es = gson.fromJson(cachedConfig, ExperimentsSnapshot.class);
            // Only a parsed snapshot marks the manager as loaded.
            if (es != null) {
                cachedValues = parser.convertGsonProperties(es.getPropertyValues());
                cachedExperimetsInfo = es.getExperimentsMetaInfo();
                cachedCheckPoints = es.getCheckPoints();
                cachedLog = es.getLogString();
                loaded = true;
            }
        } catch (Exception notValidJson) {
            this.incrementErrorCount();
            this.clearCache(enabledBuckets);
            if (getCacheStore() != null) {
                ConfigError ex =
                        new ConfigError(
                                ConfigError.ErrorType.NOT_VALID_JSON, notValidJson.toString());
                HashMap<String, Object> ht = new HashMap<>();
                ht.put(CacheStore.KEY_EXP, "Cache file will be replaced with empty file");
                getCacheStore().logError(ex.getErrorCode(), ht);
            }
        }

        // Cached values win: a default only fills a cached entry whose feature value is null, or
        // adds a new entry. Example: defaults {a:1, b:2} with cached {a:5} give a=5 and b=2.
        if (propertyValues != null) {
            for (Map.Entry<PropertyKey, Object> entry : propertyValues.entrySet()) {
                PropertyKey key = entry.getKey();
                Object value = entry.getValue();
                if (cachedValues.containsKey(key)) {
                    ExperimentValueHolder cachedItem = cachedValues.get(key);
                    if (cachedItem.getFeatureValue() == null) {
                        cachedItem.setFeatureValue(value);
                    }
                } else {
                    ExperimentValueHolder valueHolder = new ExperimentValueHolder();
                    valueHolder.setFeatureValue(value);
                    cachedValues.put(key, valueHolder);
                }
            }
        }
        // Dispatch first, then store; the true flag marks this merge, while the cache path in
        // loadConfig passes false.
        cacheWriter.dispatch(cachedValues, cachedExperimetsInfo, cachedLog);
        cacheWriter.update(cachedValues, cachedExperimetsInfo, cachedCheckPoints, cachedLog, true);
        // Primary values are stored comma-joined under "_t", so values x and y become "x,y".
        cacheStore.put("_t", TextUtils.join(",", sessionInfo.getPrimaryValues()));
        cacheStore.putAssigned(sessionInfo.getAssignedValues());

        if (builder.length() > 0) {
            cacheStore.put("_ycidx", builder.toString());
        }
    }

    /**
     * Starts a fetch for one pending cookie store; the notification listener removes it when
     * processed and calls back here, so the queue drains one entry at a time.
     */
    private void processPendingCookies() {
        if (cookieStores.size() <= 0) return;
        this.executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Fetching waits for the user id store to report DONE or START; with no
                        // store or any other value the queue is left as is.
                        String ysu = "";
                        if (userIdStore != null) {
                            ysu = String.valueOf(userIdStore.getUserId());
                        }
                        if ("DONE".equals(ysu) || "START".equals(ysu)) {
                            // ConcurrentHashMap has no defined order, so any entry may be picked
                            // first.
                            if (cookieStores.entrySet().iterator().hasNext()) {
                                Map.Entry<String, CookieStore> entry =
                                        cookieStores.entrySet().iterator().next();
                                String en = entry.getKey();
                                CookieStore store = (CookieStore) entry.getValue();
                                // Mail force refresh with the entry's key and store;
                                // notificationListener lets the fetch report the store as
                                // processed.
                                doFetch(
                                        RefreshType.MAIL_FORCE_REFRESH,
                                        en,
                                        store,
                                        notificationListener,
                                        environment);
                            }
                        }
                    }
                });
    }

    /**
     * Drops the pending cookie stores of every instance, since the map is static.
     */
    public static void clearCookieStores() {
        cookieStores.clear();
    }

    /**
     * Builds the collaborators, registers them with the factory, then starts the background load.
     * readEnvironmentSetting must run before the ExperimentLoader is built, because that takes the
     * environment.
     */
    private void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
        // Keeps the application context, whose lifetime matches the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();

        ConfigFactory factory = ConfigFactory.create(this.context, false);
        this.userIdStore = factory.getUserIdStore();

        ConfigJsonStore.init(this.context);
        this.experimentsFileName = this.context.getPackageName() + ".experiments";
        this.settings = new ConfigMeta(this.context);

        factory.register(this.settings);
        configStore = factory.getConfigStore();
        this.requestFactory = new RequestFactory(this.context);
        this.deviceInfo = new SdkInfoRegistry(this.context);
        this.readEnvironmentSetting();
        experimentLoader = new ExperimentLoader(this.context, this.deviceInfo, this.environment);
        factory.register(experimentLoader);
        identityProvider = new ExperimentStore();
        factory.register(identityProvider);
        this.sessionInfo = new ConfigSourceHolder();
        factory.register(sessionInfo);
        this.cacheWriter = new ConfigUpdater(this.sessionInfo);
        factory.register(cacheWriter);
        localOverrides = new FilterStore(this.context);

        // Runs on its own thread rather than the executor, so fetches queued meanwhile can run
        // alongside it.
        Runnable loadConfig =
                new Runnable() {
                    @Override
                    public void run() {
                        String yuidCache = "";
                        String cachedFeatureSnapshot = "";
                        try {
                            // A failure to lower the priority is logged and the load continues.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Exception e) {
                            AppLogger.errorWithCause(
                                    YCONFIG_TAG, "Exception while setting Thread priority!", e);
                        }
                        // Push receivers are registered only when the boolean resource enables
                        // them.
                        if (context.getResources().getBoolean(ConfigBooleanRes.YCONFIG_REG_PUSH)) {
                            registerPushReceivers();
                        }

                        JSONObject latestConfig = null;
                        try {
                            // The "latest" entry names the most recent stored snapshot; when it is
                            // blank no cache is loaded and the merge uses defaults only. A read
                            // failure sets the snapshot to null and counts the error.
                            latestConfig = ConfigJsonStore.getLatestConfig();
                            if (latestConfig == null) {
                                latestConfig = new JSONObject();
                            }
                            yuidCache = latestConfig.optString("latest");
                            if (!Utils.isNullOrBlankOrNullText(yuidCache)) {
                                cachedFeatureSnapshot =
                                        (new CacheMerger()).loadCache(yuidCache, experimentLoader);
                            }
                        } catch (Exception e) {
                            cachedFeatureSnapshot = null;
                            incrementErrorCount();
                            AppLogger.errorWithCause(
                                    YCONFIG_TAG, "Exception while reading YUIDMapping!", e);
                        }

                        // Created here, so setOverride, finalizeConfig and getConfigResults do
                        // nothing or return null until this line has run.
                        configResult =
                                new ExperimentManager(
                                        YConfigManager.this.context,
                                        settings,
                                        environment,
                                        deviceInfo.getAllSdkInfo(),
                                        identityProvider,
                                        experimentLoader);
                        // Override mode seeds buckets from the cached snapshot, fetches
                        // experiments and restores selections, replaces the snapshot with the
                        // experiment store as JSON, then disables further fetches. A parse failure
                        // here leaves the cached snapshot in place.
                        if (ConfigJsonStore.isOverrideMode()) {
                            configResult.setDefaultBuckets(cachedFeatureSnapshot);
                            finalizeConfig();
                            try {
                                ConfigParser parser = new ConfigParser();
                                ParsedConfig config =
                                        parser.parseConfig(
                                                experimentLoader,
                                                identityProvider.toJson().toString(),
                                                null);
                                Gson gson = new Gson();
                                cachedFeatureSnapshot = gson.toJson(config);
                            } catch (Exception ignored) {
                            }
                            disabled = true;
                        }
                        try {
                            applyCachedConfig(
                                    loadDefaultConfigString(), cachedFeatureSnapshot, yuidCache);
                        } catch (Exception e) {
                            incrementErrorCount();
                            AppLogger.errorWithCause(
                                    YCONFIG_TAG, "Exception in preparing for original snapShot", e);
                        } finally {
                            // Runs even when applying fails, so getSnapshotWithOptions never waits
                            // on a load that has ended.
                            setReady();
                        }
                    }
                };
        // Started before the rest of setup; init returns without waiting for it.
        Thread loadTask = new Thread(loadConfig, "YInitYConfigSDK");
        loadTask.start();

        // Records the init wall-clock time in milliseconds.
        cacheStore.put("_ycinit", String.valueOf(System.currentTimeMillis()));
        cookieJar = ConfigDatabaseFactory.create(context);
        cookieJar.setCompletionListener(
                new ConfigDatabase.CompletionListener() {
                    @Override
                    public void onCompleted(int cnt, ConfigDatabase db) {}
                });

        // Any cookie change asks for a fetch; fetchConfig ignores it while another fetch is in
        // progress.
        cookieJar.addCookieListener(
                new ConfigDatabase.CookieListener() {
                    @Override
                    public void onCookieChanged(ConfigDatabase jar, final CookieData cookie) {
                        fetchConfig();
                    }
                });

        // Measures only the synchronous part of construction; the load thread may still be
        // running.
        long endTime = SystemClock.elapsedRealtime();

        TimingLogger.logDuration("YConfigSDKinit", endTime - startTime);
        AppLogger.debug(YCONFIG_TAG, "performanceTime: " + (endTime - startTime));

        // Completion of a cookie-driven fetch runs on the executor: the processed store is
        // removed, a null name removes nothing, and the next store is started.
        notificationListener =
                new EventType() {
                    @Override
                    public void onCookieProcessed(final String en) {
                        executor.execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (en != null) {
                                            cookieStores.remove(en);
                                        }
                                        processPendingCookies();
                                    }
                                });
                    }
                };
    }

    public static CacheStore getCacheStore() {
        return cacheStore;
    }

    /**
     * Returns the default config JSON, or an empty string when the loader cannot be created;
     * creation failures are counted.
     */
    private String loadDefaultConfigString() {
        DefaultConfigLoader manager = null;
        try {
            manager = new DefaultConfigLoader(this.context);
        } catch (Exception e) {
            incrementErrorCount();
            AppLogger.errorWithCause(
                    YCONFIG_TAG, "Exception while accessing default config manager!", e);
        }
        String defaults = "";
        if (manager != null) {
            defaults = manager.getDefaultJson();
        }
        return defaults;
    }

    /**
     * Double-checked locking: the first caller's context builds the instance and later contexts
     * are ignored.
     */
    public static ConfigProvider getInstance(Context context) {
        if (sharedInstance == null) {
            synchronized (ConfigProvider.class) {
                if (sharedInstance == null) {
                    sharedInstance = new YConfigManager(context);
                }
            }
        }
        return sharedInstance;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    /**
     * Returns null instead of creating the instance; the cast holds because the only assignment to
     * sharedInstance stores a YConfigManager.
     */
    protected static YConfigManager getInstanceOrNull() {
        if (sharedInstance == null) {
            return null;
        } else {
            return (YConfigManager) sharedInstance;
        }
    }

    /**
     * Falls back to "0" when no identity provider exists; otherwise the experiment store's version
     * goes into each request.
     */
    private String getIdentityValue() {
        if (identityProvider == null) return "0";
        return identityProvider.getVersion();
    }

    public static int getEventCount() {
        return eventCount;
    }

    /**
     * Picks a delay of 1 to attempts seconds, returned as milliseconds; attempts must be positive,
     * which the retryCount > 0 check in doFetch ensures. Example: attempts 2 gives nextInt 0 or 1,
     * so 1000 or 2000 ms.
     */
    private long randomDelayMillis(int attempts) {
        int basis = attempts;
        Random rand = new Random();
        int offset = rand.nextInt(basis);
        return (long) (offset + 1) * 1000L;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    private void notifyListenersError(final ConfigError e) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (final ConfigListener listener : listeners) {
                                listener.onError(e);
                            }
                        }
                    }
                });
    }

    /**
     * The flags and the signal change on the calling thread before listeners run, so fetchConfig
     * can start another fetch at once.
     */
    private void notifyListenersFetchDone() {
        fetchFinished = true;
        fetchInProgress = false;
        loadedSignal.open();
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            // Iterating a copy lets a listener call addListener from onComplete
                            // without breaking the loop; the lock is reentrant on the main thread.
                            for (final ConfigListener listener : new ArrayList<>(listeners)) {
                                listener.onComplete();
                            }
                        }
                    }
                });
    }

    private void saveLastFetchTime() {
        settings.setLastFetch(System.currentTimeMillis());
    }

    /**
     * Update listeners hear about failures only for forced refreshes; the list is kept, so they
     * also hear a later outcome.
     */
    private void dispatchUpdateError(final ConfigError e) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (updateListeners) {
                            for (final ConfigUpdateListener listener : updateListeners) {
                                listener.onUpdateError(e);
                            }
                        }
                    }
                });
    }

    /**
     * Each listener is dropped after onUpdatesCleared, so the next loadConfig that finds the list
     * empty starts a new fetch.
     */
    private void dispatchUpdatesCleared() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (updateListeners) {
                            for (final ConfigUpdateListener listener : updateListeners) {
                                listener.onUpdatesCleared();
                            }
                            updateListeners.clear();
                        }
                    }
                });
    }

    /**
     * Stores the last fetch time itself too; listeners stay registered.
     */
    private void dispatchUpdateSuccess() {
        settings.setLastFetch(System.currentTimeMillis());
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (updateListeners) {
                            for (final ConfigUpdateListener listener : updateListeners) {
                                listener.onUpdateSucceeded();
                            }
                        }
                    }
                });
    }

    /**
     * Synchronized because errors are counted from the executor, the load thread and callback
     * threads.
     */
    public static void incrementErrorCount() {
        synchronized (errorLock) {
            ++errorCount;
        }
    }

    public static void incrementEventCount() {
        synchronized (countLock) {
            ++eventCount;
        }
    }

    /**
     * Case-insensitive match of the ENVIRONMENT string; null or an unknown value leaves
     * PRODUCTION. Example: "staging" gives STAGING.
     */
    private void readEnvironmentSetting() {
        String value = context.getString(ConfigStringRes.ENVIRONMENT);
        this.environment = Environment.PRODUCTION;
        if (value == null) {
            this.environment = Environment.PRODUCTION;
        } else if (value.equalsIgnoreCase("PRODUCTION")) {
            this.environment = Environment.PRODUCTION;
        } else if (value.equalsIgnoreCase("STAGING")) {
            this.environment = Environment.STAGING;
        } else if (value.equalsIgnoreCase("DEV")) {
            this.environment = Environment.DEV;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PUSH SUPPORT
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void registerPushReceivers() {
        // Both push sources forward their action to handlePushAction.
        ShadowfaxFCMNotificationFilter.INotificationListener fcmListener =
                message -> YConfigManager.this.onFcmMessage(message);
        ShadowfaxADMNotificationFilter.INotificationListener admListener =
                intent -> YConfigManager.this.onAdmMessage(intent);
        new NotificationSetup(this.context, fcmListener, admListener);
    }

    /**
     * FCM messages carry the action in their data map under "action"; ADM intents carry it as the
     * intent action.
     */
    private void onFcmMessage(RemoteMessage message) {
        String action = message.getData().get("action");
        handlePushAction(action);
    }

    private void onAdmMessage(Intent intent) {
        String action = intent.getAction();
        handlePushAction(action);
    }

    private void logPushEvent(String myEvent) {
        if (getCacheStore() != null) {
            getCacheStore().logEvent(myEvent, null);
        }
    }

    /**
     * Actions match case-insensitively, and a null or unknown action does nothing. A reset is
     * followed by a load, and both go through the executor, so the load runs after the reset; a
     * hard reset ends the process, so nothing follows it.
     */
    private void handlePushAction(String action) {
        if ("refresh".equalsIgnoreCase(action)) {
            logPushEvent("refreshPushNotification");
            this.loadConfig(null, RefreshType.NOTIFICATION);
        } else if ("reset".equalsIgnoreCase(action)) {
            this.reset2(false);
            this.loadConfig(null, RefreshType.NOTIFICATION);
        } else if ("hardreset".equalsIgnoreCase(action)) {
            this.reset2(true);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // READY SUPPORT
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setReady() {
        // Sets ready under readyLock and wakes every reader blocked in getSnapshotWithOptions.
        synchronized (readyLock) {
            ready = true;
            readyLock.notifyAll();
        }
    }

    protected void finalizeConfig() {
        // Fetches experiments, then restores saved bucket choices; before the load thread creates
        // configResult it does nothing.
        if (configResult != null) {
            configResult.fetchExperiments(requestFactory);
            configResult.restoreBucketSelection();
        }
    }

    /**
     * Set an override bucket for a given experimentation.
     *
     * @param experimentId The name of experimentation.
     * @param bucketId The name of bucket
     */
    public void setOverride(String experimentId, String bucketId) {
        // Ignored before the background load has created configResult.
        if (configResult != null) {
            configResult.selectVariant(experimentId, bucketId);
        }
    }

    /** Loads cached experiment data if present, then fetches config from the network. */
    public void loadConfig(
            final ConfigUpdateListener updateListener, final RefreshType fetchReason) {
        // When disabled, the listener is told of success and clearing synchronously on the
        // caller's thread, and nothing is fetched.
        if (isDisabled()) {
            if (updateListener != null) {
                updateListener.onUpdateSucceeded();
                updateListener.onUpdatesCleared();
            }
            return;
        }

        // Everything else runs on the executor, so listener callbacks from the cache path arrive
        // on the executor thread, not the main thread.
        this.executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String cookie = "";

                        // The cookie named Y, matched case-insensitively and decoded, keys the
                        // cached snapshot; if several match the last wins, and with none the key
                        // stays empty.
                        for (HttpCookie httpCookie :
                                cookieJar.getCookieData().cookieStore.getCookies()) {
                            if (httpCookie.getName().equalsIgnoreCase("Y")) {
                                cookie = ConfigUtils.decode(httpCookie.getValue());
                            }
                        }

                        String yuidCache = "";
                        String cachedFeatureValue = ConfigJsonStore.getCacheFromCookie(cookie);

                        JSONObject latestConfig = ConfigJsonStore.getLatestConfig();

                        // yuidCache names the stored snapshot to drop if the cached value is not
                        // valid JSON.
                        if (latestConfig != null) {
                            yuidCache = latestConfig.optString("latest");
                        }

                        // No cached value: queue the listener and fetch only if it is the first
                        // one waiting. Example: three calls with listeners before a forced refresh
                        // completes give one fetch, and the second and third only wait for its
                        // outcome.
                        if (ConfigUtils.isEmpty(cachedFeatureValue)) {
                            synchronized (updateListeners) {
                                if (updateListeners == null) {
                                    updateListeners = new ArrayList<>();
                                }

                                if (updateListener != null) {
                                    updateListeners.add(updateListener);
                                }

                                if (updateListeners.size() > 1) {
                                    return;
                                }
                            }
                            fetchWithReason(fetchReason);
                        } else {
                            AppLogger.debug(
                                    YCONFIG_TAG,
                                    "We have found cached exp data. We will load from cache");
                            // Cache path: apply the snapshot at once, answer the listener, then
                            // still fetch in the background.
                            ConfigParser parser = new ConfigParser();
                            StringBuilder builder = new StringBuilder();
                            ExperimentsSnapshot es;
                            try {
                                // creating an instance of Gson
                                Gson gson = new Gson();
                                // parsing the cached snapshot from JSON
                                es =
                                        gson.fromJson(
                                                cachedFeatureValue,
                                                ExperimentsSnapshot.class);
                            } catch (Exception notValidJson) {
                                // Invalid JSON removes the stored snapshot named by yuidCache and
                                // logs the error; the update below then publishes empty values.
                                es = null;
                                incrementErrorCount();
                                clearCache(yuidCache);
                                if (getCacheStore() != null) {
                                    ConfigError ex =
                                            new ConfigError(
                                                    ConfigError.ErrorType.NOT_VALID_JSON,
                                                    notValidJson.toString());
                                    HashMap<String, Object> ht = new HashMap<>();
                                    ht.put(
                                            CacheStore.KEY_EXP,
                                            "Cache file will be replaced with empty file");
                                    getCacheStore().logError(ex.getErrorCode(), ht);
                                }
                            }
                            if (cacheWriter != null) {
                                HashMap<PropertyKey, ExperimentValueHolder> cachedValues =
                                        new HashMap<>();
                                HashMap<String, String> cachedExperimetsInfo = new HashMap<>();
                                List<Long> cachedCheckPoints = new ArrayList<>();
                                String cachedLog = "";

                                if (es != null) {
                                    cachedValues = parser.convertGsonProperties(es.getPropertyValues());
                                    cachedExperimetsInfo = es.getExperimentsMetaInfo();
                                    cachedCheckPoints = es.getCheckPoints();
                                    cachedLog = es.getLogString();
                                }
                                // false marks this as a cache load, unlike the true passed from
                                // applyCachedConfig; no defaults are merged here.
                                cacheWriter.update(
                                        cachedValues,
                                        cachedExperimetsInfo,
                                        cachedCheckPoints,
                                        cachedLog,
                                        false);
                            }
                            cacheStore.putAssigned(sessionInfo.getAssignedValues());
                            if (builder.length() > 0) {
                                cacheStore.put("_ycidx", builder.toString());
                            }
                            // The listener is answered right away and does not wait for the fetch
                            // that follows.
                            if (updateListener != null) {
                                updateListener.onUpdateSucceeded();
                                updateListener.onUpdatesCleared();
                            }
                            fetchWithReason(fetchReason);
                        }
                    }
                });
    }

    @Override
    public ConfigSession getDefaultSnapshot() {
        // The default namespace is the app's package name.
        return getSnapshot(context.getPackageName());
    }

    @Override
    public ConfigSession getSnapshot(String namespace) {
        return getSnapshotWithOptions(namespace, null);
    }

    public ConfigSession getSnapshotWithOptions(
            String namespace, ConfigSession.SessionOptions options) {
        // Blocks the caller, even on the main thread, until the load thread calls setReady; the
        // while loop covers spurious wakeups, and an interrupt is logged while waiting continues.
        synchronized (readyLock) {
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    AppLogger.errorWithCause(YCONFIG_TAG, "Interrupted Exception!", e);
                }
            }
        }
        // Each session receives the shared waitLock, which notifyWaiters signals after every
        // completed fetch, and the common session holder.
        return new ConfigSession(context, namespace, waitLock, sessionInfo);
    }

    @Override
    public void addListener(ConfigListener listener) {
        // Null is ignored; duplicates are found by identity, not equals, and are only warned
        // about.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            final int numListeners = listeners.size();
            for (int i = 0; i < numListeners; i++) {
                if (listeners.get(i) == listener) {
                    AppLogger.warn(YCONFIG_TAG, "The listener is already registered");
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Returns the config results.
     *
     * @return config result data
     */
    public Map<String, Experiment> getConfigResults() {
        // Null until the background load has created configResult.
        if (configResult != null) {
            return configResult.getExperiments();
        }
        return null;
    }

    @Override
    public ConfigProvider addOverride(String name, String version) {
        // Registered SDKs go into the parameters of every later fetch; returns this for chaining.
        deviceInfo.registerSdk(name, version);
        return this;
    }

    @Override
    public void storeValue(final String key, final String value) {
        // Saved filters are sent with later fetches through getFilterCache.
        localOverrides.saveFilter(key, value);
    }

    @Override
    public void fetchConfig() {
        // Disabled settings stop the fetch before the re-entry flag is set.
        if (!settings.isEnabled()) {
            if (settings.isDebug()) {
                AppLogger.debug(YCONFIG_TAG, "Experimentation is disabled. Does not to fetch.");
            }
            return;
        }
        // fetchInProgress is cleared by notifyListenersFetchDone, or by doFetch when the network
        // is down, so calls stay ignored until then.
        if (fetchInProgress) {
            if (settings.isDebug()) {
                AppLogger.debug(YCONFIG_TAG, "Preventing re-entry...");
            }
            return;
        }
        // Set on the caller's thread before queuing, so a second call made before the task runs is
        // still ignored.
        fetchInProgress = true;
        if (settings.isDebug()) {
            AppLogger.debug(YCONFIG_TAG, "Setup started");
        }
        this.executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // SETUP is not a forced refresh, so update listeners are not notified of
                        // this fetch.
                        fetchWithReason(RefreshType.SETUP);
                    }
                });
    }

    /**
     * Posts onSuccess for every listener to the main thread.
     */
    protected void notifyListenersFetchSuccess() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (final ConfigListener listener : listeners) {
                                listener.onSuccess();
                            }
                        }
                    }
                });
    }

    /** Fetches the experiments again through the request factory. */
    public void applyConfigChanges() {
        // Fetches again without restoring bucket selection, unlike finalizeConfig.
        if (configResult != null) {
            configResult.fetchExperiments(requestFactory);
        }
    }
}
