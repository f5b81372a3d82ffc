/*
 * Sign-out and removal report completion, or hand over a revoke retry.
 */
package com.quatador.mobile.platform.phoenix.core;

interface AccountRemovalCallback {
    void onComplete();

    void onRemoveRequested(Runnable onConfirmation);
}
