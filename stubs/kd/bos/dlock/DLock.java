// Stand-in for the host platform's API (kd.bos): the distributed lock, here an in-JVM lock table keyed
// by lock name. A lock is held by the DLock object that took it; getAllLockInfo lists the held keys.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || holder == this) {
                    HELD.put(key, this);
                    return true;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    return false;
                }
                try {
                    HELD.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    public static Map<String, String> getAllLockInfo() {
        synchronized (HELD) {
            Map<String, String> info = new HashMap<>();
            HELD.forEach((k, lock) -> info.put(k, lock.description));
            return info;
        }
    }
}
