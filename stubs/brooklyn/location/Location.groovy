// Stand-in for the management plane's Location: only the members this project calls.
package brooklyn.location

/** A place where entities run; locations nest. */
public interface Location extends Serializable {
    String getId()
    String getName()
    Location getParentLocation()
    /** True for this location and every location nested in it. */
    boolean containsLocation(Location other)
}
