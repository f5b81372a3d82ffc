/*
 * Carries parseConfig's result: holders per PropertyKey, each experiment's assigned variant,
 * scheduled-window checkpoints and the payload's log string, with Gson names on the fields. The
 * constructor copies the checkpoint set into a list and keeps the two maps as given. Getters
 * replace a null collection with an empty one and return the stored instance, so a caller's
 * changes to it alter this object.
 */
package com.yahoo.android.yconfig.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ParsedConfig {


  @SerializedName(value = "mPropertyValues")
  private HashMap<PropertyKey, ExperimentValueHolder> propertyValues;

  @SerializedName(value = "mExperimentsMetaInfo")
  private HashMap<String, String> experimentsMetaInfo;

  @SerializedName(value = "mCheckPoints")
  private List<Long> checkPoints;

  @SerializedName(value = "mLogString")
  private String logString = "";

  /*
   * Constructor.
   * 
   * @param propertyValues
   *            The map of property keys to their values.
   * @param experimentsMetaInfo
   *            The assigned variant of each experiment.
   * @param checkPointSet
   *            The start and end times of the scheduled values.
   * @param logString
   *            The log string of the payload.
   */
  public ParsedConfig(final HashMap<PropertyKey, ExperimentValueHolder> propertyValues,
                      HashMap<String, String> experimentsMetaInfo,
                      final Set<Long> checkPointSet, final String logString) {
    this.propertyValues = propertyValues;
    this.experimentsMetaInfo = experimentsMetaInfo;
    // A null set leaves checkPoints null until getCheckPoints creates an empty list; the list
    // order follows the set's iteration, not time.
    if (checkPointSet != null) {
      this.checkPoints = new ArrayList<Long>(checkPointSet);
    }
    this.logString = logString;

  }

  public List<Long> getCheckPoints() {
    if (checkPoints == null) {
      checkPoints = new ArrayList<>();
    }
    return checkPoints;
  }

  public HashMap<String, String> getExperimentsMetaInfo() {
    if (experimentsMetaInfo == null) {
      experimentsMetaInfo = new HashMap<>();
    }
    return experimentsMetaInfo;
  }

  /**
   * Returns null when the object was constructed with a null log string, since the constructor
   * overwrites the "" default.
   */
  public String getLogString() {
    return logString;
  }

  public HashMap<PropertyKey, ExperimentValueHolder> getPropertyValues() {
    if (propertyValues == null) {
      propertyValues = new HashMap<>();
    }
    return propertyValues;
  }

  /**
   * Only property values count; meta info and checkpoints are ignored, and no map is created here.
   */
  public boolean isEmpty() {
    return propertyValues == null || propertyValues.size() == 0;

  }
}
