// Host platform stand-in: named locks inside this JVM (re-entrant per thread); close() releases what this handle holds.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    private final ReentrantLock lock;
    private int held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key, String description) {
        ReentrantLock lock = LOCKS.get(key);
        if (lock == null) {
            ReentrantLock created = new ReentrantLock();
            lock = LOCKS.putIfAbsent(key, created);
            if (lock == null) {
                lock = created;
            }
        }
        return new DLock(lock);
    }

    /**
     * Takes the lock when it is free (or already held by this thread); does not wait.
     */
    public boolean tryLock() {
        if (lock.tryLock()) {
            held++;
            return true;
        }
        return false;
    }

    /**
     * Waits up to the given milliseconds for the lock.
     */
    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public void unlock() {
        if (held > 0 && lock.isHeldByCurrentThread()) {
            lock.unlock();
            held--;
        }
    }

    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            lock.unlock();
            held--;
        }
    }
}
