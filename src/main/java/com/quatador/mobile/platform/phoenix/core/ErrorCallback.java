/*
 * Declares a callback that receives a failing task's integer error code.
 */
package com.quatador.mobile.platform.phoenix.core;

public interface ErrorCallback {
    void onError(int error);
}
