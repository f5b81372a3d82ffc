// Stand-in for the push messaging SDK (not served): asks for the subscriptions of one association.
package com.quatador.mobile.shadowfax;

public class GetSubscriptionRequest {
    final Association association;

    private GetSubscriptionRequest(Association association) {
        this.association = association;
    }

    public static class Builder {
        private Association association;

        public Builder setAssociationWithAccessToken(String namespace, String accessToken) {
            association = new Association(namespace, accessToken);
            return this;
        }

        public Builder setAssociationWithTypeAndValue(String type, String value) {
            association = new Association(type, value);
            return this;
        }

        public GetSubscriptionRequest build() {
            return new GetSubscriptionRequest(association);
        }
    }
}
