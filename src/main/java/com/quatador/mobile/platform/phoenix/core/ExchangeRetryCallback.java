/*
 * Links the credentials refresh back to the exchange: success starts one non-deduplicated
 * exchange, whose callback serves the still-queued exchange callbacks, while failure fails them
 * with the original exchange code.
 */
package com.quatador.mobile.platform.phoenix.core;

class ExchangeRetryCallback implements SuccessCallback {
    final ExchangeCallback outer;
    final int errorCode;

    ExchangeRetryCallback(ExchangeCallback outer, int errorCode) {
        this.outer = outer;
        this.errorCode = errorCode;
    }

    @Override
    public void onError(int code) {
        outer.owner.failExchange(errorCode, outer.telemetry, false);
    }

    @Override
    public void onSuccess() {
        // creds have been refreshed by identity creds, so exchange again
        outer.owner.exchangeIdentityCredentials(outer.context, false, null);
    }
}
