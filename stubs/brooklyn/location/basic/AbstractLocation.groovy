// Stand-in for the management plane's AbstractLocation: only the members this project calls.
package brooklyn.location.basic

import brooklyn.location.Location
import brooklyn.util.IdGenerator

/** A location with an id, a name (flag {@code name}) and an optional parent. */
public abstract class AbstractLocation implements Location {
    final String id = IdGenerator.makeRandomId(8)
    final String name
    final Location parentLocation

    public AbstractLocation(Map flags = [:], Location parent = null) {
        name = flags?.name ?: id
        parentLocation = parent
    }

    public boolean containsLocation(Location other) {
        for (Location l = other; l != null; l = l.parentLocation) {
            if (l.is(this)) return true
        }
        return false
    }

    @Override
    String toString() {
        return getClass().simpleName+"["+name+"]"
    }
}
