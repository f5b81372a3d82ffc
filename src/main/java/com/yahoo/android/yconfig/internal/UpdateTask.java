package com.yahoo.android.yconfig.internal;

/**
 * Arms the delivery of the next scheduled config change.
 */
public interface UpdateTask {
    void run();
}
