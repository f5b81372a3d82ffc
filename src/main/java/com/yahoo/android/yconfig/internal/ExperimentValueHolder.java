package com.yahoo.android.yconfig.internal;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Class for holding POJOs for values in a ConfigValue
 */
public class ExperimentValueHolder {
    // initial capacity
    protected static int initialCapacity = 3;

    // Ordering for dated value queues
    static Comparator<DatedValue> rangeOrder = new Comparator<DatedValue>() {
        // Orders by start date, then by end date, both ascending. Equal ranges compare as 0, and
        // the queue gives no order among them.
        @Override
        public int compare(DatedValue one, DatedValue other) {
            if(one.getEffectiveStartDate()<other.getEffectiveStartDate())
                return -1;
            if(one.getEffectiveStartDate()>other.getEffectiveStartDate())
                return 1;
            if(one.getEffectiveEndDate()<other.getEffectiveEndDate())
                return -1;
            if(one.getEffectiveEndDate()>other.getEffectiveEndDate())
                return 1;
            return 0;
        }
    };

    // Priority queue of dated values, with removal
    // of expired values at read time
    @SerializedName("mQueue")
    private PriorityBlockingQueue<DatedValue> queue;

    // Overridden experiment values get stored here
    @SerializedName("mExpValue")
    protected Object expValue;
    // Default feature values get stored here
    @SerializedName("mFeatureValue")
    protected Object featureValue;

    /**
     * Get the value at the current time.
     * @return the value
     */
    public Object getValue() {
        return getValueAt(System.currentTimeMillis());
    }

    /**
     * Value accessor for the key.
     * Following policy is used to determine appropriate value:
     * 1. Experiment Value
     *  a) Returned if mExpValue is set
     * 2. Eligible RTE Data
     *  a) Remove expired dated values from head of queue
     *  b) Score valid dated values (first match wins)
     *  c) Exit on no match
     * 3. Default Value (mFeatureValue)
     *
     * @param now time in ms, using currentTimeMillis as Reference
     *
     * @return the property value if set, else null
     */
    protected Object getValueAt(long now) {
        // We need to score the items from RTE data
        // if no experiment value exists

        // Check for override value first
        if (expValue != null) return expValue;

        // Check for queued values
        if (queue != null && !queue.isEmpty()) {
            // Remove any expired data, and extract first
            // data that is first element of queue and valid
            DatedValue item = queue.peek();

            // Items that are in range yet "expired"
            while (now >= item.getEffectiveEndDate() && now >= item.getEffectiveStartDate()) {
                // remove head of queue
                queue.poll();
                // If queue empty, quit loop
                if (queue.isEmpty()) {
                    // If every item was expired, item still points at the last removed one. Its
                    // end is at or before now, so the range check below fails.
                    break;
                }
                // If queue not-empty, get next in queue
                item = queue.peek();
            }

            // Item is valid now, return value
            if (now >= item.getEffectiveStartDate() && now < item.getEffectiveEndDate()) {
                // The range is half-open. With start 1000 and end 2000, now 1999 returns the value
                // and now 2000 removes it. A head item that has not started yet stops the search,
                // and the items behind it are not examined.
                return item.getValue();
            }
        }

        // If value not set by override or eligible RTE Data,
        // then fall back to the default property value
        if (featureValue != null) return featureValue;

        // Null only when there is no override, no dated value in range at the head, and no feature
        // value.
        return null;
    }

    /**
     * Accessor for feature value.
     * @return feature value if set
     */
    public Object getFeatureValue() {
        return featureValue;
    }

    /**
     * Support for adding RTE Data to internal queues.
     * Ignore if expValue set
     * @param value POJO with a value for given property
     */
    public void enqueue(DatedValue value) {
        // No enqueueing if experiment value set!
        if (expValue != null) return;

        // add to data structures to be resolved
        if (value != null) {
            // The queue is created on the first non-null value. Capacity 3 is only its starting
            // size, because the queue grows.
            if (queue == null) queue = new PriorityBlockingQueue<DatedValue>(initialCapacity, rangeOrder);
            queue.offer(value);
        }
    }

    /**
     * Set the resolved experiment value.
     * @param value of experiment variant selection
     */
    public void setExpValue(Object value) {
        // Queued dated values are kept but never read while this is non-null, and enqueue drops
        // new ones.
        expValue = value;
    }

    /**
     * Set the default feature value.
     * @param value the default value
     */
    public void setFeatureValue(Object value) {
        featureValue = value;
    }

}
