// Stand-in for the messaging runtime's Throwables2: only the members this project calls.
package monterey.util

class Throwables2 {
    /** The first throwable in the cause chain (starting with t itself) of the given type, or null. */
    static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        Set<Throwable> seen = new HashSet<Throwable>()
        for (Throwable current = t; current != null && seen.add(current); current = current.getCause()) {
            if (type.isInstance(current)) return type.cast(current)
        }
        return null
    }
}
