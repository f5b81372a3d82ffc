/*
 * Kinds of refresh, each tied to a fixed lowerCamelCase label that toString returns instead of the
 * constant's name.
 */
package com.yahoo.android.yconfig.internal;

public enum RefreshType {
    SETUP("setup"),
    FORCE_REFRESH("forceRefresh"),
    CAUTIOUSLY_FORCE_REFRESH("cautiouslyForceRefresh"),

    MAIL_FORCE_REFRESH("mailForceRefresh"),

    NOTIFICATION("notification"),

    SETUP_FIRST_LAUNCH("setupFirstLaunch");

    private final String value;

    RefreshType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore show "forceRefresh" rather than
        // FORCE_REFRESH.
        return this.value;
    }
}
