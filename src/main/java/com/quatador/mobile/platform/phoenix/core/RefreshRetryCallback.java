/*
 * Resolves the queued token refresh after the credentials retry from TokenRefreshCallback; failure
 * also passes logout true to failRefresh.
 */
package com.quatador.mobile.platform.phoenix.core;

class RefreshRetryCallback implements SuccessCallback {
    final TokenRefreshCallback outer;

    RefreshRetryCallback(TokenRefreshCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int code) {
        outer.owner.failRefresh(code, outer.source, true);
    }

    @Override
    public void onSuccess() {
        outer.owner.succeedRefresh(outer.source);
    }
}
