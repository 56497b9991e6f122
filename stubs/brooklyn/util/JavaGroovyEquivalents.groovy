// Stand-in for the management plane's JavaGroovyEquivalents: only the members this project calls.
package brooklyn.util

public class JavaGroovyEquivalents {
    /** Groovy's toString of the value, null for null. */
    public static String asString(Object o) {
        return o?.toString()
    }
}
