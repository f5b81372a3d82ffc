/*
 * Defines six fixed durations and maps each one to a ViewIds constant and back. fromDurationMillis
 * and fromConstant return ONE_MINUTE for any input they do not match, so unknown values never
 * throw. getConstant maps an interval to its id.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.concurrent.TimeUnit;

/**
 * Time intervals, each with its duration and a matching id constant.
 */
enum TimeInterval {
    /**
     * Durations are stored in milliseconds: FIFTEEN_SECONDS is 15000 and ONE_HOUR is 3600000.
     */
    FIFTEEN_SECONDS(TimeUnit.SECONDS.toMillis(15)),
    ONE_MINUTE(TimeUnit.MINUTES.toMillis(1)),
    FIVE_MINUTES(TimeUnit.MINUTES.toMillis(5)),
    FIFTEEN_MINUTES(TimeUnit.MINUTES.toMillis(15)),
    THIRTY_MINUTES(TimeUnit.MINUTES.toMillis(30)),
    ONE_HOUR(TimeUnit.HOURS.toMillis(1));

    private final long durationMillis;

    TimeInterval(final long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /**
     * Only exact millisecond values match, so 60000 and any unlisted value such as 90000 both give
     * ONE_MINUTE.
     */
    public static TimeInterval fromDurationMillis(long duration) {
        if (duration == FIFTEEN_SECONDS.getMillis()) {
            return FIFTEEN_SECONDS;
        } else if (duration == FIVE_MINUTES.getMillis()) {
            return FIVE_MINUTES;
        } else if (duration == FIFTEEN_MINUTES.getMillis()) {
            return FIFTEEN_MINUTES;
        } else if (duration == THIRTY_MINUTES.getMillis()) {
            return THIRTY_MINUTES;
        } else if (duration  == ONE_HOUR.getMillis()) {
            return ONE_HOUR;
        }
        return ONE_MINUTE;
    }

    /**
     * An id that matches none of the checked constants falls through to ONE_MINUTE;
     * ViewIds.oneMinuteId is not checked and ends up there too.
     */
    public static TimeInterval fromConstant(int id) {
        if (id == ViewIds.fifteenSecondsId) {
            return FIFTEEN_SECONDS;
        } else if (id == ViewIds.fiveMinutesId) {
            return FIVE_MINUTES;
        } else if (id  == ViewIds.fifteenMinutesId) {
            return FIFTEEN_MINUTES;
        } else if (id == ViewIds.thirtyMinutesId) {
            return THIRTY_MINUTES;
        } else if (id == ViewIds.oneHourId) {
            return ONE_HOUR;
        }
        return ONE_MINUTE;
    }

    public long getMillis() {
        return this.durationMillis;
    }

    /**
     * ONE_MINUTE and the default case both return ViewIds.oneMinuteId.
     */
    public int getConstant() {
        switch(this) {
            case FIFTEEN_SECONDS:
                return ViewIds.fifteenSecondsId;
            case FIVE_MINUTES:
                return ViewIds.fiveMinutesId;
            case FIFTEEN_MINUTES:
                return ViewIds.fifteenMinutesId;
            case THIRTY_MINUTES:
                return ViewIds.thirtyMinutesId;
            case ONE_HOUR:
                return ViewIds.oneHourId;
            case ONE_MINUTE:
            default:
                return ViewIds.oneMinuteId;
        }
    }
}
