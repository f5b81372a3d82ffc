/*
 * One experiment, holding its variants keyed by name, the assigned variant name and an optional
 * override. The selected variant is the overridden one when an override is set, where "___none___"
 * selects nothing, and otherwise the assigned one. Ordering and equality compare only the selected
 * variant's name, with null sorting first.
 */
package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.Map;

public class Experiment implements Comparable<Experiment> {
  public String name;
  /**
   * Keys are the names matched against assigned and overridden.
   */
  private Map<String, VariantSet> variants = new HashMap<>();
  private String assigned;
  private String overridden;

  public String getAssigned() {
    return assigned;
  }

  public String getName() {
    return name;
  }

  public String getOverridden() {
    return overridden;
  }

  public Map<String, VariantSet> getVariants() {
    return variants;
  }

  public void setAssigned(String assigned) {
    this.assigned = assigned;
  }

  public Experiment() {}

  public void setOverridden(String overridden) {
    this.overridden = overridden;
  }

  public void setVariants(Map<String, VariantSet> variants) {
    this.variants = variants;
  }

  /**
   * Compares this to another Experiment by the names of their selected variants
   */
  @Override
  public int compareTo(Experiment other) {
    String first = getSelectedName();
    String second = other.getSelectedName();
    return compareStrings(first, second);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Experiment other = (Experiment) obj;
    // Equality ignores the experiment name, so two different experiments whose selected variants
    // share a name are equal.
    return compareTo(other) == 0;
  }

  /**
   * Example: with no override and assigned "b", this returns variants.get("b"). An override of
   * "___none___" returns null even when an assignment exists. An override naming a missing key
   * also returns null, and the assignment is not consulted.
   */
  public VariantSet getSelectedVariant() {
    VariantSet selectedVariant = null;
    if (getOverridden() != null) {
      if (getOverridden().equals("___none___")) {
        return null;
      }
      return variants.get(getOverridden());
    } else if (getAssigned() != null) {
      selectedVariant = variants.get(getAssigned());
    }
    return selectedVariant;
  }

  public String getSelectedName() {
    VariantSet selectedVariant = getSelectedVariant();
    String name = null;
    if (selectedVariant != null) {
      name = selectedVariant.name;
    }
    return name;
  }

  /**
   * Compares two strings as values of an experiment variant; null sorts first
   *
   * @return negative if one < two; 0 if one == two; positive if one > two
   */
  private static int compareStrings(String one, String two) {
    // The XOR is true when exactly one side is null: (null, "a") gives -1 and ("a", null) gives 1.
    if (one == null ^ two == null) {
      return (one == null) ? -1 : 1;
    }
    if (one == null && two == null) {
      return 0;
    }
    return one.compareTo(two);
  }

  @Override
  public String toString() {
    return "{name="
        + name
        + ", variants="
        + variants.toString()
        + ", assigned="
        + assigned
        + ", overridden="
        + overridden
        + "}";
  }

  // Copy constructor; the variants map is shared with the source
  public Experiment(Experiment experiment) {
    name = experiment.name;
    variants = experiment.variants;
    assigned = experiment.assigned;
    overridden = experiment.overridden;
  }
}
