/*
 * Reports the outcome of an account switch: success, or a network or general error.
 */
package com.quatador.mobile.platform.phoenix.core;

interface AccountSwitchCallback {
    enum AccountSwitchError {
        NETWORK_ERROR,
        GENERAL_ERROR
    }

    void onSuccess();

    void onError(AccountSwitchError error);
}
