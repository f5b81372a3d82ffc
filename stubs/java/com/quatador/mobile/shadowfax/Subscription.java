// Stand-in for the push messaging SDK (not served): a subscribed tag.
package com.quatador.mobile.shadowfax;

public class Subscription {
    private final String tag;
    private final String displayName;

    public Subscription(String tag, String displayName) {
        this.tag = tag;
        this.displayName = displayName;
    }

    public String getTag() { return tag; }

    public String getDisplayName() { return displayName; }
}
