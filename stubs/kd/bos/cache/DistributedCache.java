// Stand-in for the host platform's API (kd.bos): a distributed cache region shared by every node of the
// cluster. Here the cluster is this JVM: a map whose entries may carry an expiry time.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedCache {
    private record Entry(Object value, long expiresAt) {
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Keeps the value until it is removed. */
    public void put(String key, Object value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    /** Keeps the value for ttlSeconds. */
    public void put(String key, Object value, int ttlSeconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
    }

    /** The value, or null when absent or expired. */
    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt() <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Lets a present entry live for seconds from now. */
    public void expireAfter(String key, int seconds) {
        Object value = get(key);
        if (value != null) {
            put(key, value, seconds);
        }
    }
}
