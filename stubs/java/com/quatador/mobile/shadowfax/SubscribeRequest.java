// Stand-in for the push messaging SDK (not served): tags to subscribe and unsubscribe.
package com.quatador.mobile.shadowfax;

import java.util.ArrayList;
import java.util.List;

public class SubscribeRequest {
    final Association auth;
    final List<Subscription> subscribe;
    final List<String> unsubscribe;

    private SubscribeRequest(Association auth, List<Subscription> subscribe, List<String> unsubscribe) {
        this.auth = auth;
        this.subscribe = subscribe;
        this.unsubscribe = unsubscribe;
    }

    public static class Builder {
        private Association auth;
        private final List<Subscription> subscribe = new ArrayList<>();
        private final List<String> unsubscribe = new ArrayList<>();

        public Builder setAccessTokenForAuth(String namespace, String accessToken) {
            auth = new Association(namespace, accessToken);
            return this;
        }

        public Builder addSubscribeTag(String tag, String displayName) {
            subscribe.add(new Subscription(tag, displayName));
            return this;
        }

        public Builder addUnsubscribeTag(String tag) {
            unsubscribe.add(tag);
            return this;
        }

        public SubscribeRequest build() {
            return new SubscribeRequest(auth, new ArrayList<>(subscribe), new ArrayList<>(unsubscribe));
        }
    }
}
