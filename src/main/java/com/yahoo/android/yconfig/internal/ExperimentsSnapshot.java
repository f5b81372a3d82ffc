/*
 * Gson model of a saved experiments snapshot, whose SerializedName annotations map fields to
 * m-prefixed JSON keys. Each getter replaces a null field with an empty value and keeps it, so
 * callers never receive null and repeated calls return the same instance.
 */
package com.yahoo.android.yconfig.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ExperimentsSnapshot {

    /**
     * Gson leaves a field null when its key is missing from the JSON, which is why every getter
     * below checks for null.
     */
    @SerializedName("mPropertyValues")
    private HashMap<String, com.google.gson.JsonElement> propertyValues;

    @SerializedName("mExperimentsMetaInfo")
    private HashMap<String, String> experimentsMetaInfo;

    @SerializedName("mCheckPoints")
    private List<Long> checkPoints;

    @SerializedName("mLogString")
    private String logString;

    public ExperimentsSnapshot(HashMap<String, com.google.gson.JsonElement> propertyValues, HashMap<String, String> experimentsMetaInfo, List<Long> checkPoints, String logString) {
        this.propertyValues = propertyValues;
        this.experimentsMetaInfo = experimentsMetaInfo;
        this.checkPoints = checkPoints;
        this.logString = logString;
    }

    public List<Long> getCheckPoints() {
        if (checkPoints == null) {
            checkPoints = new ArrayList<>();
        }
        return checkPoints;
    }

    /**
     * Maps experiment names to variant names; callers may change the returned map, and the change
     * is visible to later calls.
     */
    public HashMap<String, String> getExperimentsMetaInfo() {
        if (experimentsMetaInfo == null) {
            experimentsMetaInfo = new HashMap<>();
        }
        return experimentsMetaInfo;
    }

    public String getLogString() {
        if (logString == null) {
            logString = "";
        }
        return logString;
    }

    public HashMap<String, com.google.gson.JsonElement> getPropertyValues() {
        if (propertyValues == null) {
            propertyValues = new HashMap<>();
        }
        return propertyValues;
    }
}
