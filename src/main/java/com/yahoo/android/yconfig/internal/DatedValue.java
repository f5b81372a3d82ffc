package com.yahoo.android.yconfig.internal;

import F7.c_2;

import util.ConfigUtils;

public class DatedValue {

  @c_2(value = "mValue")
  private Object value;

  @c_2(value = "mEffectiveStartDate")
  private long effectiveStartDate;

  @c_2(value = "mEffectiveEndDate")
  private long effectiveEndDate;

  /**
   * Dates are passed in seconds and kept in milliseconds, so 1700000000 becomes 1700000000000. If
   * the window does not contain the current time, both dates become -1. This check runs only at
   * construction.
   */
  public DatedValue(final Object value,
                    final long startDate,
                    final long endDate) {
    this.value = value;
    this.effectiveStartDate = startDate * 1000;
    this.effectiveEndDate = endDate * 1000;
    validateNow();
  }

  private void validateNow() {
    validateAt(System.currentTimeMillis());
  }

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
   * currentTime is in milliseconds, the same unit as the stored dates.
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
