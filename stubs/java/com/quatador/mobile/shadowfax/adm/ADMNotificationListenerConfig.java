// Stand-in for the push messaging SDK's Amazon device messaging part (not served).
package com.quatador.mobile.shadowfax.adm;

import java.util.ArrayList;
import java.util.List;

public class ADMNotificationListenerConfig {
    final List<ShadowfaxADMNotificationFilter> filters;

    private ADMNotificationListenerConfig(List<ShadowfaxADMNotificationFilter> filters) {
        this.filters = filters;
    }

    public static class Builder {
        private final List<ShadowfaxADMNotificationFilter> filters = new ArrayList<>();

        public Builder addNotificationFilter(ShadowfaxADMNotificationFilter filter) {
            filters.add(filter);
            return this;
        }

        public ADMNotificationListenerConfig build() {
            return new ADMNotificationListenerConfig(new ArrayList<>(filters));
        }
    }
}
