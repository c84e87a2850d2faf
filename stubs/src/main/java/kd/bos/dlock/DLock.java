// Stand-in for the platform's distributed lock: a named lock held in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();

    private final String name;
    private final DLockInfo info = new DLockInfo();

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    /** The lock held under that name, or null when none is. */
    public static DLockInfo getLockInfo(String name) {
        return HELD.get(name);
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(name, info) == null;
    }

    public void lock() {
        while (!tryLock()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    public void unlock() {
        HELD.remove(name, info);
    }
}
