/*
 * Holds the latest experiment values and publishes them into a ConfigSourceHolder, either at once
 * or when scheduled checkpoints come due. update swaps in new entries, resets the timer and
 * checkpoint queue, and delivers at once for fetched (non-cached) data. It then starts the
 * scheduler, which waits for the earliest future checkpoint, calls deliver, and re-arms itself for
 * the next one. deliver sets a snapshot of the entries as the holder's secondary map, while
 * dispatch sets values from caller-supplied entries as the primary.
 */
package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;

public class ConfigUpdater {

    protected HashMap<PropertyKey, ExperimentValueHolder> entries = new HashMap<PropertyKey, ExperimentValueHolder>();
    protected ConfigSourceHolder holder;
    /**
     * Checkpoint times in seconds, polled earliest first because the priority queue orders Longs
     * ascending.
     */
    protected PriorityBlockingQueue<Long> pendingTimes = new PriorityBlockingQueue<Long>();
    protected UpdateTask scheduler;
    protected HashMap<String, String> params = new HashMap<String, String>();
    protected String configId;
    /**
     * Replaced rather than reused in update, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    protected Object lock = new Object();
    /**
     * Set after the first accepted update, so later cache loads cannot overwrite fetched data.
     */
    protected volatile boolean loaded = false;


    public ConfigUpdater(ConfigSourceHolder holder) {
        this.holder = holder;
        this.scheduler = new UpdateTask() {

            @Override
            public void run() {
                synchronized (lock) {
                    if (!pendingTimes.isEmpty()) {
                        long next = -1;
                        // skip checkpoints (in seconds) that are already in the past
                        while (pendingTimes.size() > 0) {
                            long time = pendingTimes.poll();
                            next = time * 1000 - System.currentTimeMillis();
                            if (next > 0) {
                                break;
                            }
                        }
                        if (next > 0) {
                            getTimer(ConfigUpdater.this).schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    deliver();
                                    // Re-entering run schedules the next remaining checkpoint,
                                    // keeping one task pending; an empty or all-past queue ends
                                    // the chain.
                                    scheduler.run();
                                }
                            }, next);
                        }
                    }
                }
            }
        };
    }


    /**
     * Returns whichever Timer update last installed, so tasks land on the live timer.
     */
    static Timer getTimer(ConfigUpdater updater) {
        return updater.timer;
    }

    public void update(HashMap<PropertyKey, ExperimentValueHolder> entries, HashMap<String, String> params, List<Long> checkPoints, String configId,
                       boolean isFromCache) {
        if (entries == null) {
            return;
        }
        synchronized (lock) {
            // Cached entries are applied only before the first load.
            if (isFromCache && loaded) {
                return;
            }

            pendingTimes.clear();
            timer.cancel();
            timer = new Timer();

            if (checkPoints != null) {
                pendingTimes.addAll(checkPoints);
            }
            this.entries = entries;
            // Cached loads keep the previous params and configId and skip delivery; their values
            // reach the holder only when a checkpoint fires.
            if (!isFromCache) {
                if (params != null) {
                    this.params = params;
                }

                if (configId != null) {
                    this.configId = configId;
                }

                deliver();
            }
            scheduler.run();
            loaded = true;

        }
    }

    /**
     * set all experiment values inside primary VariableMap
     *
     * @param params
     * @param configId
     */
    public void dispatch(HashMap<PropertyKey, ExperimentValueHolder> entries, HashMap<String, String> params, String configId) {
        HashMap<PropertyKey, Object> values = new HashMap<PropertyKey, Object>();
        if (entries != null) {
            for (Map.Entry<PropertyKey, ExperimentValueHolder> entry : entries.entrySet()) {
                PropertyKey key = entry.getKey();
                ExperimentValueHolder valueHolder = entry.getValue();
                Object value = valueHolder.getValue();
                // Entries with a null key are skipped; a null value is still stored.
                if (key != null) values.put(key, value);
            }
        }

        VariableMap primeMap;
        synchronized (lock) {
            primeMap = new VariableMap(values, params, configId);
            holder.setPrimary(primeMap);
        }
    }

    /**
     * Builds a VariableMap from the current experiment values.
     *
     * @param params
     * @param configId
     */
    public VariableMap snapshot(HashMap<String, String> params, String configId) {
        HashMap<PropertyKey, Object> values = new HashMap<PropertyKey, Object>();
        synchronized (lock) {
            for (Map.Entry<PropertyKey, ExperimentValueHolder> entry : entries.entrySet()) {
                PropertyKey key = entry.getKey();
                ExperimentValueHolder valueHolder = entry.getValue();
                Object value = valueHolder.getValue();

                if (key != null) {
                    values.put(key, value);
                }

            }
            // deliver calls this while already holding lock; Java monitors are reentrant, so this
            // does not block.
            return new VariableMap(values, params, configId);
        }
    }

    public void deliver() {
        VariableMap map;
        synchronized (lock) {
            map = snapshot(params, configId);
        }

        holder.setSecondary(map);


        if (YConfigManager.getInstanceOrNull() != null) {
            YConfigManager.getInstanceOrNull().notifyListenersFetchSuccess();
        }
    }

}
