package cache;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the config SDK's tracking values (update times, indexes, assigned buckets) and its event
 * log, and gives the device identifiers sent with a fetch.
 */
public interface CacheStore {
    String ERROR_KEY = "error";
    String MESSAGE_KEY = "message";
    String KEY_EXP = "exp";
    String KEY_Y = "_y";

    void put(String key, String value);

    String get(String key);

    void remove(String key);

    void putAssigned(Set<String> assigned);

    void logEvent(String name, Map<String, Object> extra);

    void logEvent(int code, long durationMillis, Map<String, Object> extra);

    void logError(int code, Map<String, Object> extra);

    String getDeviceId();

    String getAdvertiserId();

    String getAndroidId();
}
