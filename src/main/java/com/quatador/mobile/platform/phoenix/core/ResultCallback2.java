package com.quatador.mobile.platform.phoenix.core;

/**
 * Interface holding callback functions for handling the result of background tasks
 */
interface ResultCallback2 {

    /**
     * Called on success of the task
     */
    void onSuccess();

    /**
     * Defines what is to be done on Error
     * Beware of the UI context on which the callback executes
     */
    void onError(int errorCode, String response);
}
