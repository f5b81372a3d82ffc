package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import util.ConfigUtils;

/**
 * Intermediate cache of values read from the primary and
 * secondary sources.
 *
 * Note that reads and writes of the sources are not
 * synchronized; only the collection of assigned values is.
 */
public class ConfigSourceHolder {
    private VariableMap primary;
    private VariableMap secondary;
    private volatile Set<String> cache = new HashSet<String>();

    /**
     * Extracts the ids for the secondary, whether
     * they are provided through a single string indicating
     * the bucketId, or through a set of keys/values.
     * @return ids stored in the secondary
     */
    public Set<String> getSecondaryValues() {
        Set<String> result = new HashSet<String>();

        if (secondary == null) {
            return result;
        }
        String name = secondary.getName();
        // A non-empty name takes precedence. The map values are used only when the name is null or
        // empty. An empty set is returned when secondary is null.
        if (!ConfigUtils.isNullOrEmpty(name)) {
            result.add(name);
        } else {
            HashMap map = secondary.getStringValues();
            if (map != null) {
                result.addAll(map.values());
            }
        }
        return result;
    }

    public VariableMap getSecondary() {
        return secondary;
    }

    /**
     * Extracts the ids for the primary, whether
     * they are provided through a single string indicating
     * the bucketId, or through a set of keys/values.
     * @return ids stored in the primary
     */
    public Set<String> getPrimaryValues() {
        Set<String> result = new HashSet<String>();

        if (primary == null) {
            return result;
        }
        String name = primary.getName();
        if (!ConfigUtils.isNullOrEmpty(name)) {
            result.add(name);
        } else {
            HashMap map = primary.getStringValues();
            if (map != null) {
                result.addAll(map.values());
            }
        }
        return result;
    }

    public VariableMap getPrimary() {
        return primary;
    }

    /**
     * Collects the values of the primary source
     * @return a copy of the ids from the primary.
     */
    public Set<String> getAssignedValues() {
        // The cache is never reassigned, so every caller locks the same set. It is cleared and
        // refilled under that lock, then copied, so callers never see a later refill.
        synchronized (cache) {
            cache.clear();
            cache.addAll(getPrimaryValues());
            return new HashSet<String>(cache);
        }
    }

    public void reset() {
        HashMap<PropertyKey, Object> values = new HashMap<PropertyKey, Object>();
        HashMap<String, String> stringValues = new HashMap<String, String>();
        // After a reset, the primary has an empty name and empty maps, so getPrimaryValues returns
        // an empty set rather than failing.
        setPrimary(new VariableMap(values, stringValues, ""));
        setSecondary(null);
    }

    public void setSecondary(VariableMap secondary) {
        this.secondary = secondary;
    }

    public void setPrimary(VariableMap primary) {
        this.primary = primary;
    }
}
