/*
 * Mutable holder with public fields for one fetch: refresh type, options, callback, transport,
 * context, retry policy, retry count and start time.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;

import app.config.yconfig.ConfigRequest;

public class FetchParams {
    public RefreshType refreshType;
    public EventType options;
    public FetchCallback callback;
    public ConfigRequest transport;
    public Context context;
    public RetryPolicy observer;
    public int retryCount;
    public long startTime;
}
