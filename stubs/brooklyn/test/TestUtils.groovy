// Stand-in for the management plane's TestUtils: only the members this project calls.
package brooklyn.test

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

import brooklyn.entity.trait.Startable

/** Waits for checks to pass in tests. */
public class TestUtils {
    public static final long DEFAULT_TIMEOUT_MS = 30*1000L

    /**
     * Runs the check until it returns without throwing (and, for a closure, returns anything but
     * false), or until flag {@code timeout} milliseconds (default 30 s) have passed, then throws
     * the last failure. Flag {@code period} is the pause between tries (default 10 ms).
     */
    public static void executeUntilSucceeds(Map flags = [:], Object check) {
        long timeout = ((Number) (flags.timeout ?: DEFAULT_TIMEOUT_MS)).longValue()
        long period = ((Number) (flags.period ?: 10)).longValue()
        long end = System.currentTimeMillis() + timeout
        Throwable last = null
        while (true) {
            try {
                Object result = check instanceof Closure ? ((Closure) check).call() : ((Runnable) check).run()
                if (result != false) return
                last = new AssertionError("check returned false")
            } catch (Throwable t) {
                last = t
            }
            if (System.currentTimeMillis() >= end) break
            Thread.sleep(period)
        }
        if (last instanceof Error) throw (Error) last
        throw new AssertionError("Failed after "+timeout+" ms", last)
    }

    /** As executeUntilSucceeds; the entity is stopped afterwards, whether the check passed or not. */
    public static void executeUntilSucceedsWithShutdown(Map flags = [:], Startable entity, Object check) {
        try {
            executeUntilSucceeds(flags, check)
        } finally {
            entity.stop()
        }
    }

    /** The cause inside invocation and execution wrappers. */
    public static Throwable unwrapThrowable(Throwable t) {
        if ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.cause != null) {
            return unwrapThrowable(t.cause)
        }
        return t
    }
}
