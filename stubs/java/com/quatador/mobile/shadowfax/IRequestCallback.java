// Stand-in for the push messaging SDK (not served): request callbacks.
package com.quatador.mobile.shadowfax;

import java.util.List;

public interface IRequestCallback {
    int ERROR_NOT_REGISTERED = 1;
    int ERROR_INVALID_REQUEST = 2;

    @interface RequestErrorCode {}

    void onError(@RequestErrorCode int requestErrorCode, String errorMsg);

    void onSuccess();

    interface GetAssociationCallback {
        void onError(@RequestErrorCode int requestErrorCode, String errorMsg);

        void onSuccess(List<Association> result);
    }

    interface IGetSubscriptionCallback {
        void onError(@RequestErrorCode int requestErrorCode, String errorMsg);

        void onSuccess(List<Subscription> result);
    }
}
