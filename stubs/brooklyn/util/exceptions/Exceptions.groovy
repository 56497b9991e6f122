// Stand-in for the management plane's Exceptions: only the members this project calls.
package brooklyn.util.exceptions

public class Exceptions {
    /** Rethrows an unchecked throwable as it is, and wraps a checked one in a RuntimeException. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t
        if (t instanceof Error) throw (Error) t
        throw new RuntimeException(t)
    }
}
