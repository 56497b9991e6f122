/*
 * Guava functions over locations, for transforming collections of locations.
 */
package monterey.brooklyn

import brooklyn.location.Location

import com.google.common.base.Function

public class LocationFunctions {

    /**
     * Maps each location to its name; a null location maps to null.
     */
    public static Function<Location, String> name() {
        return new Function<Location, String>() {
            public String apply(Location input) {
                return input?.getName()
            }
        }
    }
}
