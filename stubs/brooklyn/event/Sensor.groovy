// Stand-in for the management plane's Sensor: only the members this project calls.
package brooklyn.event

/** A named, typed kind of event that an entity publishes. */
public interface Sensor<T> extends Serializable {
    String getName()
    Class<T> getType()
    String getDescription()
}
