// Stand-in for the push messaging SDK (not served): the filters a notification module listens with.
package com.quatador.mobile.shadowfax.fcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FCMNotificationListenerConfig {
    final List<ShadowfaxFCMNotificationFilter> filters;

    private FCMNotificationListenerConfig(List<ShadowfaxFCMNotificationFilter> filters) {
        this.filters = Collections.unmodifiableList(filters);
    }

    public static class Builder {
        private final List<ShadowfaxFCMNotificationFilter> filters = new ArrayList<>();

        public Builder addNotificationFilter(ShadowfaxFCMNotificationFilter filter) {
            filters.add(filter);
            return this;
        }

        public FCMNotificationListenerConfig build() {
            return new FCMNotificationListenerConfig(new ArrayList<>(filters));
        }
    }
}
