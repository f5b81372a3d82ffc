/*
 * One source of config values: a map from property keys to raw values, a map of string pairs, and
 * a name. The maps are stored as given and returned by the getters without copying. The static
 * helpers read a typed value for one key from any such map and return "" or null instead of
 * throwing when the map, key or conversion is missing.
 */
package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class representing a source of values from a given source.
 * These represent the primary and secondary values.
 */
public class VariableMap {
    private final HashMap<PropertyKey, Object> values;
    private final HashMap<String, String> stringValues;
    private final String name;
    private boolean cached = false;

    public VariableMap(HashMap<PropertyKey, Object> values, HashMap<String, String> stringValues, String name) {
        this.values = values;
        this.stringValues = stringValues;
        this.name = name;
    }

    // handling null string cases
    public static String getString(PropertyKey key, Map<PropertyKey, Object> map) {
        if (map == null) {
            return "";
        }
        if (map.get(key) == null){
            return "";
        }
        return map.get(key).toString();
    }

    /**
     * Converts the value with ConfigParser.toJsonCompatible. It returns null if that throws,
     * returns null, or produces something that is not a JSONArray, such as a JSONObject.
     */
    public static JSONArray getJsonArray(PropertyKey key, Map<PropertyKey, Object> map) {
        if(map == null){
            return null;
        }
        Object x = map.get(key);
        if(x ==null){
            return null;
        }
        Object object = null;
        try {
            object = ConfigParser.toJsonCompatible(x);
        } catch (JSONException e) {
        }
        if (object == null){
            return null;
        }
        try {
            // A non-array result throws ClassCastException here, and the catch below turns that
            // into null.
            return (JSONArray) object;
        } catch (ClassCastException cce) {
                return null;
        }
    }

    public static JSONObject getJsonObject(PropertyKey key, Map<PropertyKey, Object> map) {
        if(map == null){
            return null;
        }
        Object x = map.get(key);
        if(x ==null){
            return null;
        }
        Object object = null;
        try {
            object = ConfigParser.toJsonCompatible(x);
        } catch (JSONException e) {
        }
        if (object == null){
            return null;
        }
        try {
            return (JSONObject) object;
        } catch (ClassCastException cce) {
                return null;
        }
    }

    // handling null boolean cases
    public static Boolean getBoolean(PropertyKey key, Map<PropertyKey, Object> map) {
        // A Boolean value is returned as is, and any other value is parsed from its toString.
        // "TRUE" gives true, "yes" gives false because parseBoolean accepts only "true" in any
        // case, and a missing key gives null.
        Boolean b = null;
        if(map == null){
            return b;
        }
        Object x = map.get(key);
        if(x != null){
            if (x instanceof Boolean){
                b = (Boolean)x;
            } else {
                try {
                    b = Boolean.parseBoolean(x.toString());
                } catch (NumberFormatException nfe){
                }
            }
        }
        return b;
    }

    public HashMap<PropertyKey, Object> getValues() {
        return values;
    }

    public HashMap<String, String> getStringValues() {
        return stringValues;
    }

    public String getName() {
        return name;
    }
}
