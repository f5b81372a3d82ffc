/*
 * Collects per-class run-time statistics (count, sum, min, max) in memory and periodically writes
 * them to a SharedPreferences file as a string set. On first use, record loads any saved set, then
 * finds or creates the Stats for the task's key, adds the time, and saves if the interval has
 * passed since the last save. The set lives under a single preference key: the first key found in
 * the file, or else a timestamp taken when loading.
 */
package app.util2;

import android.content.Context;

import app.logging.BuildType;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class TimingCache {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        }
    };

    public static class Stats {

        private long count;
        private long sum;
        private long min;
        private long max;

        /**
         * Sentinels so the first add sets both min and max to that value.
         */
        public Stats() {
            this.min = Long.MAX_VALUE;
            this.max = Long.MIN_VALUE;
        }

        public Stats(long count, long sum, long min, long max) {
            this.count = count;
            this.sum = sum;
            this.min = min;
            this.max = max;
        }

        public synchronized void add(long value) {
            count++;
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        public final double average() {
            // An empty Stats averages 0 instead of dividing by zero; count 2 and sum 30 give 15.
            return count > 0 ? ((double) sum)/count : 0;
        }

        @Override
        public String toString() {
            return String.format("{count=%d, sum=%d, min=%d, average=%.0f, max=%d}",
                    count, sum, min, average(), max);
        }

    }

    private Context context;
    private String prefsName;
    private volatile boolean loaded;
    private String storageKey;
    private long lastSaveTime;
    private long saveIntervalMs = 300000; //Five minutes.

    /**
     * A concurrent map, so toString and serializeStats can iterate while other threads record.
     */
    private Map<String, Stats> stats;

    public TimingCache(Context context, String prefsName) {
        this.lastSaveTime = System.currentTimeMillis();
        this.stats = new ConcurrentHashMap<>();
        this.prefsName = prefsName;
        this.context = context;
    }

    /**
     * Unwraps nested BuildType objects and drops the numeric lambda suffix. So
     * "Foo$$Lambda$12" becomes "Foo$$Lambda", and all lambda classes of Foo share one entry.
     */
    private String keyFor(Object o) {
        while (o instanceof BuildType) {
            o = ((BuildType) o).getDelegate();
        }
        return o.getClass().getName().replaceFirst("\\$\\$Lambda\\$\\d+", "\\$\\$Lambda");
    }

    private void load() {
        // Double-checked on the volatile loaded flag; the lock is class-wide, so loads from all
        // instances are serialized.
        if (loaded) return;
        synchronized (TimingCache.class) {
            if (loaded) return;
            Map<String, ?> all = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
            Set<String> keys = all.keySet();
            if (keys.size() != 0) {
                storageKey = keys.iterator().next();
                Object value = all.get(storageKey);
                // A value that is not a set is treated as empty. Each entry is parsed as
                // key,count,sum,min,max, the layout serializeStats writes.
                Set<String> serialized = value instanceof Set ? (Set<String>) value : Collections.<String>emptySet();
                for (String entry : serialized) {
                    String[] split = entry.split(",");
                    String key = split[0];
                    long count = Long.parseLong(split[1]);
                    long sum = Long.parseLong(split[2]);
                    long min = Long.parseLong(split[3]);
                    long max = Long.parseLong(split[4]);
                    stats.put(key, new Stats(count, sum, min, max));
                }
            } else {
                // Nothing is saved yet, so a key is made from the current time and used for every
                // later save.
                storageKey = dateFormat.get().format(new Date());
            }
            loaded = true;
        }
    }

    private Set<String> serializeStats() {
        Set<String> set = new HashSet<>(stats.size());
        for (Map.Entry<String, Stats> e : stats.entrySet()) {
            set.add(String.format("%s,%d,%d,%d,%d",
                    e.getKey(), e.getValue().count, e.getValue().sum, e.getValue().min, e.getValue().max));
        }
        return set;
    }

    private void saveIfDue() {
        // lastSaveTime starts at construction, so the first save happens only on a record call
        // more than five minutes later; apply writes asynchronously.
        if (System.currentTimeMillis() - lastSaveTime > saveIntervalMs) {
            lastSaveTime = System.currentTimeMillis();
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                    .putStringSet(storageKey, serializeStats())
                    .apply();
        }
    }

    public void record(Object task, long timeMillis) {
        load();
        String key = keyFor(task);
        Stats s;
        // The lock makes lookup and insert one step, so two threads with the same key share one
        // Stats. add then runs outside it, relying on Stats' own lock.
        synchronized (stats) {
            s = stats.get(key);
            if (s == null) {
                s = new Stats();
                stats.put(key, s);
            }
        }
        s.add(timeMillis);
        saveIfDue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Sorts entries by key for stable output; map keys are unique, so the comparator drops
        // none.
        TreeSet<Map.Entry<String, Stats>> entries = new TreeSet<>(new Comparator<Map.Entry<String, Stats>>() {
            @Override
            public int compare(Map.Entry<String, Stats> o1, Map.Entry<String, Stats> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        entries.addAll(stats.entrySet());
        for (Map.Entry<String, Stats> e : entries) {
            sb.append(e.getKey())
                    .append(e.getValue().toString())
                    .append(System.lineSeparator());
        }
        return sb.toString();
    }
}
