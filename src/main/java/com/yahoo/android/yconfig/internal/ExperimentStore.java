/*
 * In-memory experiment index, guarded by the store's monitor. Experiments are mapped by name and
 * by every property key that any of their variants sets. Adding an experiment overwrites both maps
 * for its name and keys, but key entries left by a replaced experiment are removed only by
 * clearExperiments. toJson builds an "assigned" response from each experiment's selected variant,
 * plus the feature JSON when one is set.
 */
package com.yahoo.android.yconfig.internal;

import app.logging.AppLogger;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/* In memory storage of the experiments for assignment determination */

public class ExperimentStore {
    /* A clean breakup of the experiments with name <-> Experiment */
    private final Map<String, Experiment> experimentsByName;
    /**
     * When several experiments set the same key, the key points at whichever experiment was added
     * last.
     */
    private final Map<PropertyKey, Experiment> experimentsByKey;
    private JSONObject featureJson;
    private String version= "0";

    public ExperimentStore() {
        experimentsByName = new HashMap<String, Experiment>();
        experimentsByKey = new HashMap<PropertyKey, Experiment>();
    }

    /**
     * Returns the experiment previously stored under the same name, or null;
     * addAssignedExperiments relies on this to carry the override across.
     */
    public synchronized Experiment addExperiment(Experiment experiment) {
        for(VariantSet variants: experiment.getVariants().values()){
            for (PropertyKey key: variants.getKeys()){
                experimentsByKey.put(key, experiment);
            }
        }
        return experimentsByName.put(experiment.name, experiment);
    }

    public synchronized void addExperiments(Collection<? extends Experiment> experiments) {
        if (experiments != null) {
          for (Experiment experiment: experiments) {
            addExperiment(experiment);
          }
        }
    }

    /**
     * Merging is plain adding; meta is used only for debug logging. Unlike addExperiments, this
     * loop has no null check on the collection.
     */
    public synchronized void mergeExperiments(Collection<? extends Experiment> experiments, ConfigMeta meta) {
        if (meta.isDebug()) {
            AppLogger.debug("YCONFIG","merge original data:" + experimentsByName.values().toString());
            AppLogger.debug("YCONFIG","new data:" + experiments.toString());
            AppLogger.debug("YCONFIG","defaulted properties:" + meta.getDefaultedProperties().toString());
            AppLogger.debug("YCONFIG","read properties:" + meta.getReadProperties().toString());
        }
        for (Experiment experiment: experiments) {
            addExperiment(experiment);
        }
    }

    public synchronized void clearExperiments(){
        experimentsByName.clear();
        experimentsByKey.clear();
    }

    /**
     * Experiments with no selected variant are logged with Log.wtf and left out. If any put
     * throws, the object built up to that point is returned.
     */
    public JSONObject toJson() {
        JSONObject experimentsJson = new JSONObject();

        JSONObject toReturn = new JSONObject();

        try {
            toReturn.put("responseType", "assigned");
            if (featureJson != null) {
                toReturn.put("feature", featureJson);
            }
            // for each experiment
            for (Map.Entry<String, Experiment> entry : experimentsByName.entrySet()) {
                String experimentName = entry.getKey();
                Experiment experiment = entry.getValue();

                // create JSONObject
                JSONObject experimentJson = new JSONObject();

                VariantSet selected = experiment.getSelectedVariant();
                if (selected == null) {
                    Log.wtf("Experiments", "Cache file reconstruction encountered a null variant");
                    continue;
                }

                experimentJson.put("variants", selected.toJson());
                experimentJson.put("assigned", selected.getAssignedValue());
                experimentsJson.put(experimentName, experimentJson);
            }
            toReturn.put("experiments", experimentsJson);
            if (featureJson != null) {
                toReturn.put("feature", featureJson);
            }
        } catch (Exception e) {
        }
        return toReturn;
    }

    /**
     * The result is a read-only view, not a copy, so it reflects later changes and is read without
     * holding the lock.
     */
    public synchronized Map<String, Experiment> getExperiments() {
        return Collections.unmodifiableMap(experimentsByName);
    }

    public synchronized String getVersion() {
        return version;
    }

    /**
     * Replaces whatever Experiments are currently stored
     * with the given Experiments.
     */
    public synchronized void replaceExperiments(Collection<Experiment> experiments) {
        // These nested calls re-enter the same monitor, so the clear and the refill happen under
        // one lock hold.
        clearExperiments();
        if (experiments != null) {
            addExperiments(experiments);
        }
    }

    /**
     * Each incoming experiment is copied and indexed. If an experiment with the same name was
     * already stored, its override is set on the new copy, which is already in the map. Example:
     * old override "b" and new assignment "a" leave assigned "a", overridden "b", and selected
     * variant "b".
     */
    public synchronized void addAssignedExperiments(Collection<? extends Experiment> newExperiments) {
        for(Experiment e : newExperiments) {
            Experiment newExp = new Experiment(e);
            Experiment oldExp = addExperiment(newExp);
            if(oldExp != null) {
                newExp.setOverridden(oldExp.getOverridden());
            }
        }
    }

    protected void setFeatureJson(JSONObject featureJson) {
        this.featureJson = featureJson;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }
}
