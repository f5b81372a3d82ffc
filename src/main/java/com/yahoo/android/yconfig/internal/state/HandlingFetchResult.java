/*
 * Turns a fetch response into stored and applied configuration, always ending in Done. A 304 only
 * records success and the guid. Otherwise the body is parsed into experiments and a config. A
 * forced refresh whose checksum differs from the stored one only saves to disk; other fetches save
 * the data and then apply it, merging experiments into the ExperimentStore, pushing values through
 * ConfigUpdater, honoring override keys and logging metrics. JSON and IO failures report an error
 * without applying anything, while other exceptions are counted and whatever was already parsed is
 * still applied.
 */
package com.yahoo.android.yconfig.internal.state;

import app.logging.AppLogger;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.ConfigParser;
import com.yahoo.android.yconfig.internal.ConfigSourceHolder;
import com.yahoo.android.yconfig.internal.ConfigUpdater;
import com.yahoo.android.yconfig.internal.Experiment;
import com.yahoo.android.yconfig.internal.ExperimentStore;
import com.yahoo.android.yconfig.internal.FetchCallback;
import com.yahoo.android.yconfig.internal.FetchParams;
import com.yahoo.android.yconfig.internal.ParsedConfig;
import com.yahoo.android.yconfig.internal.PropertyKey;
import com.yahoo.android.yconfig.internal.RefreshType;
import com.yahoo.android.yconfig.internal.VariableMap;
import com.yahoo.android.yconfig.internal.YConfigManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import statemachine.State;
import statemachine.StateContext;

import org.json.JSONException;
import org.json.JSONObject;

import config.ConfigError;

import cache.CacheStore;

import storage.ConfigJsonStore;

import experiments.ExperimentLoader;

import util.ConfigUtils;

public class HandlingFetchResult implements State {
    @Override
    public Object handle(final Object input, final StateContext context) {
        if (!(input instanceof FetchParams)) {
            return null;
        }
        FetchParams param = FetchParams.class.cast(input);

        ExperimentStore store = null;


        ConfigSourceHolder holder;
        ConfigMeta meta = context.getServices().get(ConfigMeta.class);
        ExperimentLoader loader = context.getServices().get(ExperimentLoader.class);

        ParsedConfig parsedConfig = null;
        List<Experiment> parsedExperiments = null;
        String changeIndex = null;

        String previousExperimentId = null;
        long previousExperimentTime = 0;
        String reason = "";

        try {
            JSONObject body = null;
            // Placeholder saved when the response cookie carries no guid.
            String guid = "LOGGED_OUT_GUID";


            // A 304 means the server copy is unchanged and is handled in the else branch without
            // parsing.
            if (param.transport.getStatusCode() != 304) {
                String data = param.transport.getBody();
                body = param.transport.getJson();

                //Only log JSON in debug mode
                if (meta.isDebug()) {
                    AppLogger.debug("YCONFIG", "JSON body: " + body);
                }

                ConfigParser reader = new ConfigParser();
                // Both parses read the raw body string; the JSONObject is used only for debug
                // logging and changeIndex.
                parsedExperiments = reader.parseExperimentList(loader, data, null);
                parsedConfig = reader.parseConfig(loader, data, null);
                previousExperimentId = param.transport.getExperimentId();
                previousExperimentTime = param.transport.getExperimentTime();
                String previousExperimentFileName = param.transport.getFileName();
                String checksum = param.transport.getChecksum();
                reason = param.transport.getRequestId();
                //save guid only when json has config data.
                if (parsedConfig != null && !parsedConfig.isEmpty()) {
                    String cookieGuid = param.transport.getGuid();
                    guid = !(ConfigUtils.isNullOrEmpty(cookieGuid)) ? cookieGuid : guid;
                    ConfigJsonStore.saveGuid(guid);
                }

                // A forced refresh with the same checksum falls through and is applied like any
                // other fetch.
                if ((RefreshType.MAIL_FORCE_REFRESH.equals(param.refreshType))) {
                    // For force refresh, we need save experiment and checkpoint, and return.
                    if (!ConfigJsonStore.hasSameChecksum(checksum)) {
                        if (parsedConfig != null && !parsedConfig.isEmpty()) {
                            if (!ConfigUtils.isNullOrEmpty(previousExperimentFileName)) {
                                ConfigJsonStore.saveExperiments(new Gson().toJson(parsedConfig), previousExperimentFileName);
                            }
                            ConfigJsonStore.saveCheckpoint(param);
                        }
                        // Done is entered without merging or applying, so the new values stay only
                        // on disk.
                        context.transitionTo(Done.class, param);
                        return null;
                    }
                }

                if (parsedConfig != null && !parsedConfig.isEmpty()) {

                    if (YConfigManager.getCacheStore() != null) {
                        YConfigManager.getCacheStore().put("_ycupd", String.valueOf(System.currentTimeMillis()));
                    }

                    if (!ConfigUtils.isNullOrEmpty(previousExperimentFileName)) {
                        ConfigJsonStore.saveExperiments(new Gson().toJson(parsedConfig), previousExperimentFileName);
                    }

                    ConfigJsonStore.saveCheckpoint(param);
                }
                if (body != null) {
                    // optString yields an empty string when the key is absent, which the checks
                    // below treat like null.
                    changeIndex = body.optString("changeIndex");
                }
            } else {
                AppLogger.debug("YCONFIG", "304 response code received");
                // The unchanged response counts as success, so any scheduled retry is dropped.
                meta.cancelRetry();
                meta.saveMeta();
                if (ConfigJsonStore.hasCallback(param)) {
                    FetchCallback callback = param.callback;
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                String cookieGuid = param.transport.getGuid();
                guid = !(ConfigUtils.isNullOrEmpty(cookieGuid)) ? cookieGuid : guid;
                ConfigJsonStore.saveGuid(guid);
                context.transitionTo(Done.class, param);
                return null;
            }
        } catch (JSONException jsonException) {
            AppLogger.errorWithCause("YCONFIG","Json parse error", jsonException);
            ConfigError configError = new ConfigError(ConfigError.ErrorType.NOT_VALID_JSON, jsonException.toString());
            YConfigManager.incrementErrorCount();
            if (YConfigManager.getCacheStore() != null) {
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put(CacheStore.ERROR_KEY, "JSON Exception");
                YConfigManager.getCacheStore().logEvent(configError.getErrorCode(), System.currentTimeMillis() - param.startTime, extraData);
            }

            if (ConfigJsonStore.hasCallback(param)) {
                FetchCallback callback = param.callback;
                if (callback != null) {
                    callback.onError(configError);
                }
            }

            meta.cancelRetry();
            context.transitionTo(Done.class, param);
            return null;
        } catch (IOException ioException) {
            AppLogger.errorWithCause("YCONFIG","IO Exception", ioException);
            ConfigError configError = new ConfigError(ConfigError.ErrorType.IO, ioException.toString());
            YConfigManager.incrementErrorCount();
            if (YConfigManager.getCacheStore() != null) {
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put(CacheStore.ERROR_KEY, "IO Exception");
                YConfigManager.getCacheStore().logEvent(configError.getErrorCode(), System.currentTimeMillis() - param.startTime, extraData);
            }

            if (ConfigJsonStore.hasCallback(param)) {
                FetchCallback callback = param.callback;
                if (callback != null) {
                    callback.onError(configError);
                }
            }
            meta.cancelRetry();
            context.transitionTo(Done.class, param);
            return null;
        } catch (Exception e) {
            YConfigManager.incrementErrorCount();
            e.printStackTrace();
            // Clearing changeIndex keeps the store version and _ycupdidx unchanged; the success
            // path below, including onSuccess, still runs.
            changeIndex = null;
        }

        // Apply whatever was parsed before any failure.
        store = context.getServices().get(ExperimentStore.class);
        // With a null or empty config nothing is merged or applied, but meta is still saved and
        // onSuccess still called.
        if (parsedConfig != null && !parsedConfig.isEmpty()) {
            if (parsedExperiments != null) {
                store.mergeExperiments(parsedExperiments, meta);
            }
            holder = context.getServices().get(ConfigSourceHolder.class);

            ConfigUpdater updater = context.getServices().get(ConfigUpdater.class);
            // Passing false marks the data as fresh, so update replaces params and configId and
            // calls deliver. That sets the holder's secondary map before it is read on the next
            // line.
            updater.update(parsedConfig.getPropertyValues(), parsedConfig.getExperimentsMetaInfo(), parsedConfig.getCheckPoints(), parsedConfig.getLogString(), false);

            VariableMap overrideMap = holder.getSecondary();
            if (overrideMap != null) {
                for (Map.Entry<PropertyKey, Object> entry : overrideMap.getValues().entrySet()) {
                    // The first matching key in iteration order wins. __OVERRIDE promotes the
                    // just-delivered secondary map to primary and caches its joined values under
                    // _t, while __RESET_GUID clears the cookie stores; either one ends the scan.
                    if ("__OVERRIDE".equalsIgnoreCase(entry.getKey().getKey())) {
                        holder.setPrimary(overrideMap);
                        if (YConfigManager.getCacheStore() != null) {
                            YConfigManager.getCacheStore().put("_t", TextUtils.join(",", holder.getPrimaryValues()));
                        }
                        break;
                    } else if ("__RESET_GUID".equalsIgnoreCase(entry.getKey().getKey())) {
                        YConfigManager.clearCookieStores();
                        break;
                    }
                }
            }

            if (YConfigManager.getCacheStore() != null) {
                Set<String> keys = holder.getAssignedValues();
                // Assigned keys are stored only when there are any.
                if (keys != null && !keys.isEmpty()) {
                    YConfigManager.getCacheStore().putAssigned(keys);
                }

                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put("_Tnew", TextUtils.join(",", holder.getSecondaryValues()));

                // Experiment details are attached only when the response carried an experiment id.
                if (!ConfigUtils.isNullOrEmpty(previousExperimentId)) {
                    extraData.put("_exprid", previousExperimentId);
                    extraData.put("_exprt", Long.valueOf(previousExperimentTime).toString());
                    extraData.put("reason", reason);
                }

                // Logged with code 0, whereas the error paths log the ConfigError code.
                YConfigManager.getCacheStore().logEvent(0,
                        System.currentTimeMillis() - param.startTime,
                        extraData);

            }
        }

        if ((changeIndex != null) && (!changeIndex.equals(""))) {
            // store is looked up before the apply branch, so it is set here even when nothing was
            // applied.
            store.setVersion(changeIndex);
        }

        if (YConfigManager.getCacheStore() != null && (changeIndex != null) && (!changeIndex.equals(""))) {
            YConfigManager.getCacheStore().put("_ycupdidx", changeIndex);
        }

        // Finish the fetching process.
        meta.saveMeta();
        // Drops any retry still scheduled from an earlier failed attempt of this run.
        meta.cancelRetry();
        if (ConfigJsonStore.hasCallback(param)) {
            FetchCallback callback = param.callback;
            if (callback != null) {
                callback.onSuccess();
            }
        }
        context.transitionTo(Done.class, param);
        return null;
    }

    @Override
    public String toString() {
        return "HANDLING_FETCH_RESULT";
    }
}
