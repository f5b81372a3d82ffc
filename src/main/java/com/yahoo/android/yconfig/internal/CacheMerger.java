/*
 * Produces the cached bucket-selection JSON for a file path. loadCache returns the value already
 * held by ConfigJsonStore when one exists; otherwise it reads the raw file and hands it to
 * parseCacheFile, which parses it into a ParsedConfig and serializes that with Gson. A missing
 * file or a parse IOException yields an empty string instead of JSON.
 */
package com.yahoo.android.yconfig.internal;

import java.io.IOException;
import java.util.HashMap;

import com.google.gson.Gson;

import config.ConfigError;
import cache.CacheStore;
import storage.ConfigJsonStore;
import experiments.ExperimentLoader;

/*
 * Loads the cached bucket selection, parsing the cache file content when no stored value exists.
 */
public class CacheMerger {

    /**
     * Returns the Gson form of the parsed config, or the empty string it starts with if parsing
     * throws before the assignment on the next lines.
     */
    private String parseCacheFile(String cacheContent, String filePath,
                                  ExperimentLoader experimentLoader) {
        ConfigParser configParser = new ConfigParser();
        StringBuilder errorMsg = new StringBuilder();
        String cacheBucketJson = "";
        try {
            ParsedConfig config = configParser.parseConfig(experimentLoader, cacheContent, errorMsg);
            cacheBucketJson = new Gson().toJson(config);

            // Clear the stored file when it already holds the same content
            if (ConfigJsonStore.hasSameContent(cacheBucketJson, filePath)) {
                ConfigJsonStore.clearValue(filePath);
            }
        } catch (IOException e) {
            // The error count is raised for every IOException, but the event is logged only when
            // YConfigManager has a cache store, so a null store skips logging without failing.
            YConfigManager.incrementErrorCount();

            if (YConfigManager.getCacheStore() != null) {
                ConfigError error = new ConfigError(ConfigError.ErrorType.NOT_VALID_JSON, e.toString());
                HashMap<String, Object> extraValues = new HashMap<>();
                extraValues.put(CacheStore.MESSAGE_KEY, "Cache file will be replaced with empty file");
                YConfigManager.getCacheStore().logError(error.toEvent(), extraValues);
            }
        }
        return cacheBucketJson;
    }

    public String loadCache(String filePath, ExperimentLoader experimentLoader) {
        String cacheBucketJson = "";
        // A stored value takes precedence over the file; the file is parsed only when nothing is
        // stored, and null file content leaves the empty result.
        if (ConfigJsonStore.hasValue(filePath)) {
            cacheBucketJson = ConfigJsonStore.readValue(filePath);
        } else {
            String cacheContent = ConfigJsonStore.getFileContent(filePath);
            if (cacheContent != null) {
                cacheBucketJson = parseCacheFile(cacheContent, filePath, experimentLoader);
            }
        }
        return cacheBucketJson;
    }
}
