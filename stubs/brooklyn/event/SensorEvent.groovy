// Stand-in for the management plane's SensorEvent: only the members this project calls.
package brooklyn.event

import brooklyn.entity.Entity

/** One value published on a sensor by an entity. */
public interface SensorEvent<T> {
    Sensor<T> getSensor()
    Entity getSource()
    T getValue()
    long getTimestamp()
}
