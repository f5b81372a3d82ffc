/*
 * Pairs a value with an effective window. Both constructors take start and end in seconds, store
 * milliseconds, then check the window with ConfigUtils.isInRangeAt against the current time or a
 * given time in milliseconds. When that check fails, both dates become -1 and the value is kept.
 * The serialized names match the "mQueue" items that ConfigParser.buildPropertyValue reads back.
 */
package com.yahoo.android.yconfig.internal;

import com.google.gson.annotations.SerializedName;

import util.ConfigUtils;

public class DatedValue {

  @SerializedName(value = "mValue")
  private Object value;

  @SerializedName(value = "mEffectiveStartDate")
  private long effectiveStartDate;

  @SerializedName(value = "mEffectiveEndDate")
  private long effectiveEndDate;

  public DatedValue(final Object value,
                    final long startDate,
                    final long endDate) {
    this.value = value;
    // Seconds are scaled to milliseconds, e.g. 1700 becomes 1700000, so callers must pass seconds.
    this.effectiveStartDate = startDate * 1000;
    this.effectiveEndDate = endDate * 1000;
    validateNow();
  }

  private void validateNow() {
    validateAt(System.currentTimeMillis());
  }

  /**
   * A failed check marks the entry with -1 for both dates; the value stays.
   */
  private void validateAt(final long currentTime) {
    if (!ConfigUtils.isInRangeAt(effectiveStartDate, effectiveEndDate, currentTime)) {
      effectiveStartDate = -1;
      effectiveEndDate = -1;
    }
  }


  protected long getEffectiveEndDate() {
    return effectiveEndDate;
  }

  protected long getEffectiveStartDate() {
    return effectiveStartDate;
  }

  protected Object getValue() {
    return value;
  }

  /**
   * Uses currentTime, in milliseconds, for the check instead of the clock.
   */
  public DatedValue(final Object value,
                    final long startDate,
                    final long endDate,
                    final long currentTime) {
    this.value = value;
    this.effectiveStartDate = startDate * 1000;
    this.effectiveEndDate = endDate * 1000;
    validateAt(currentTime);
  }
}
