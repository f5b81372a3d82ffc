package com.quatador.mobile.platform.phoenix.core;

/**
 * Callback interface for when tasks succeed. If the task should fail,
 * the superclass {@link ErrorCallback} is used instead.
 */
public interface SuccessCallback extends ErrorCallback {

    /**
     * SsoManager waits until this or onError is called, so exactly one of them must be called.
     */
    void onSuccess();
}
