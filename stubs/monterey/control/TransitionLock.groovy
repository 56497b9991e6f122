// Stand-in for the control plane's TransitionLock: only the members this project calls.
package monterey.control

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/** Serialises the transitions acting on one venue, broker or actor; reentrant for the holding thread. */
class TransitionLock {
    private final Object owner
    private final ReentrantLock lock = new ReentrantLock()

    TransitionLock(Object owner) {
        this.owner = owner
    }

    /** Waits at most timeoutMs for the lock. */
    void acquire(long timeoutMs) throws TransitionFailureException {
        if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TransitionFailureException("Timed out after " + timeoutMs + "ms waiting for the transition lock of " + owner)
        }
    }

    void release() {
        lock.unlock()
    }
}
