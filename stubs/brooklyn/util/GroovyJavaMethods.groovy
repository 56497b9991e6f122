// Stand-in for the management plane's GroovyJavaMethods: only the members this project calls.
package brooklyn.util

public class GroovyJavaMethods {
    /** Groovy's {@code preferred ?: fallback}. */
    public static Object elvis(Object preferred, Object fallback) {
        return preferred ?: fallback
    }
}
