/*
 * Keeps the app's experiment set in an ExperimentStore and manages which variant of each is
 * selected. The constructor seeds the store from an empty experiments document, fetchExperiments
 * later adds server-assigned experiments and feature JSON, and restoreBucketSelection re-applies
 * saved choices by merging default buckets from a Gson snapshot with the selection in
 * ConfigJsonStore. Every read or change of experiments and their overrides locks on
 * experimentStore, and selectVariant both updates the in-memory override and persists the choice.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import app.config.yconfig.ConfigParameters;
import app.config.yconfig.ConfigRequest;
import app.config.yconfig.RequestFactory;
import app.logging.AppLogger;

import config.ConfigError;
import config.Environment;

import cache.CacheStore;

import storage.ConfigJsonStore;

import experiments.ExperimentLoader;

import util.ConfigUtils;

public class ExperimentManager {

    private Environment urlProvider;
    private Context context;
    private ConfigMeta settings;
    private List<SdkInfo> experiments;
    private ExperimentLoader parser;
    private ExperimentStore experimentStore;
    private String defaultBuckets;

    public ExperimentManager(Context context, ConfigMeta settings,
                             Environment urlProvider, List<SdkInfo> experiments,
                             ExperimentStore experimentStore, ExperimentLoader parser) {
        this.urlProvider = urlProvider;
        this.context = context;
        this.settings = settings;
        this.experiments = experiments;
        this.parser = parser;

        // Must run after this.parser is assigned, because parseExperiments passes that
        // ExperimentLoader to ConfigParser; the store is then replaced with the result, which is
        // null if parsing threw.
        Collection<Experiment> list = parseExperiments(new ConfigParser());
        this.experimentStore = experimentStore;
        this.experimentStore.replaceExperiments(list);
    }

    private Collection<Experiment> parseExperiments(ConfigParser parser) {
        Collection<Experiment> allAssignedExperiments = null;
        try {
            // Start from an empty experiments document
            allAssignedExperiments = parser.parseExperimentList(this.parser, "{ \"experiments\" : {} }", null);
        } catch (Exception e) {
            AppLogger.warnWithCause("YCONFIG", "Exception ", e);
        }
        return allAssignedExperiments;
    }

    /**
     * Each key of buckets is an experiment name and each value its chosen variant; names absent
     * from the store are skipped. selectVariant takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    public void applyBuckets(JSONObject buckets) {
        synchronized (experimentStore) {
            if (buckets == null) {
                return;
            }

            String experimentName;
            Iterator<?> iterator = buckets.keys();
            while (iterator.hasNext()) {
                experimentName = (String) iterator.next();
                Experiment experiment = experimentStore.getExperiments().get(experimentName);
                if (experiment != null) {
                    selectVariant(experiment.getName(), buckets.optString(experiment.getName()));
                }
            }
        }
    }

    /**
     * Reads the experiment-to-variant map from a serialized ExperimentsSnapshot; empty input or a
     * Gson failure gives an empty JSONObject, and a snapshot without that map also gives empty
     * because the getter substitutes an empty map.
     */
    public JSONObject parseBucketSelection(String defaultBuckets) {
        if (ConfigUtils.isEmpty(defaultBuckets)) {
            return new JSONObject();
        }
        HashMap<String, String> snapshotBucketSelections = new HashMap<>();
        try {
            Gson gson = new Gson();
            ExperimentsSnapshot experimentsSnapshot = gson.fromJson(defaultBuckets, ExperimentsSnapshot.class);
            if (experimentsSnapshot != null) {
                snapshotBucketSelections = experimentsSnapshot.getExperimentsMetaInfo();
            }
        } catch (Exception e) {
            AppLogger.error("YCONFIG", "Parsing default bucket selection has encountered an exception");
        }

        return new JSONObject(snapshotBucketSelections);
    }

    public Map<String, Experiment> getExperiments() {
        return experimentStore.getExperiments();
    }

    /**
     * Runs the request synchronously on the calling thread with the URL for the current debug
     * setting and the store's version. A transport error is only logged, and any exception while
     * reading or parsing the response is caught and logged, leaving the store unchanged.
     */
    public void fetchExperiments(RequestFactory requestFactory) {
        CacheStore cacheStore = YConfigManager.getCacheStore();
        ConfigRequest transport = requestFactory.create(urlProvider.getUrl(settings.isDebug(), context), new ConfigParameters(
                context, experiments, ConfigParameters.ResponseType.ALL,
                cacheStore.getDeviceId(), experimentStore.getVersion(), null, cacheStore.getAdvertiserId(),
                cacheStore.getAndroidId(), "optIn"));
        try {
            transport.run();
            ConfigError error = transport.getError();
            if (error == null) {
                JSONObject doc = transport.getResponseJson();
                if (settings.isDebug()) {
                    AppLogger.debug("YCONFIG", "allexperiment:" + doc.toString());
                }
                JSONObject feature = doc.optJSONObject("feature");
                String body = transport.getResponseBody();
                ConfigParser configParser = new ConfigParser();
                List<Experiment> list = configParser.parseExperimentList(parser, body, null);
                if (list != null) {
                    // The assigned experiments and feature JSON are written under one lock so
                    // readers never see one updated without the other.
                    synchronized (experimentStore) {
                        experimentStore.addAssignedExperiments(list);
                        experimentStore.setFeatureJson(feature);
                    }
                }
            } else {
                AppLogger.warn("YCONFIG", "Transport error: " + error);
            }
        } catch (Exception e) {
            AppLogger.warnWithCause("YCONFIG", "Invalid json format from server.", e);
        }
    }

    /**
     * If only one side is present it is returned as is, without copying; otherwise both are copied
     * into a new object with values converted to strings.
     */
    public JSONObject mergeBucketSelections(JSONObject defaultBuckets, JSONObject casualBuckets) {
        if (defaultBuckets == null && casualBuckets == null) {
            return new JSONObject();
        } else if (defaultBuckets == null) {
            return casualBuckets;
        } else if (casualBuckets == null) {
            return defaultBuckets;
        }

        JSONObject merged = new JSONObject();
        Iterator<?> defaultBucketKeys = defaultBuckets.keys();
        Iterator<?> casualBucketKeys = casualBuckets.keys();
        try {
            while (defaultBucketKeys.hasNext()) {
                String defaultKey = (String) defaultBucketKeys.next();
                merged.put(defaultKey, defaultBuckets.optString(defaultKey));
            }

            // Casual entries are written after defaults, so they win on a shared key: defaults
            // {a:"x", b:"y"} with casual {b:"z"} give {a:"x", b:"z"}.
            while (casualBucketKeys.hasNext()) {
                String cacheKey = (String) casualBucketKeys.next();
                merged.put(cacheKey, casualBuckets.optString(cacheKey));
            }
        } catch (JSONException ex) {
            AppLogger.debug("YCONFIG", "Merging bucket selection has encountered an exception");
        }

        AppLogger.debug("YCONFIG", "Final bucket selection is " + merged);
        return merged;
    }

    /**
     * Uses whatever setDefaultBuckets stored earlier; with no defaults only the persisted
     * selection applies, and where both name the same experiment the persisted variant is used.
     */
    public void restoreBucketSelection() {
        JSONObject default_ = parseBucketSelection(defaultBuckets);
        JSONObject current_ = ConfigJsonStore.getBucketSelection();
        JSONObject buckets = mergeBucketSelections(default_, current_);
        AppLogger.debug("YCONFIG", "Current bucket selection is " + buckets.toString());
        applyBuckets(buckets);
    }

    /**
     * Selects a variant for the given experiment and persists the selection.
     * Selecting the assigned variant clears the override.
     *
     * @param experimentName experiment name
     * @param variantName variant name
     */
    public void selectVariant(String experimentName, String variantName) {
        if (settings.isDebug()) {
            AppLogger.debug("YCONFIG", "selectVariant:" + experimentName + ":" + variantName);
        }

        synchronized (experimentStore) {
            Experiment experiment = experimentStore.getExperiments().get(experimentName);
            if (experiment == null) {
                return;
            }
            // Choosing the assigned variant clears the override, so the experiment falls back to
            // its assignment; any other name becomes the override.
            if (variantName != null) {
                if (variantName.equals(experiment.getAssigned())) {
                    experiment.setOverridden(null);
                } else {
                    experiment.setOverridden(variantName);
                }
            } else if (variantName == null) {
                if (experiment.getAssigned() == null) {
                    experiment.setOverridden(null);
                } else {
                    // With no variant given but one assigned, the literal marker is stored as the
                    // override so it differs from null, which would mean the assigned variant
                    // applies.
                    experiment.setOverridden("___none___");
                }
            }
        }

        // persists overridden variant name
        ConfigJsonStore.storeSelection(experimentName, variantName);
    }

    /**
     * Only stored here; parsing happens on the next restoreBucketSelection.
     */
    public void setDefaultBuckets(String defaultBuckets) {
        this.defaultBuckets = defaultBuckets;
    }
}
