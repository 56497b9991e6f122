// Stand-in for the management plane's BasicSensor: only the members this project calls.
package brooklyn.event.basic

import brooklyn.event.Sensor

/** A sensor identified by its name: two sensors with the same name are equal. */
public class BasicSensor<T> implements Sensor<T> {
    final Class<T> type
    final String name
    final String description

    public BasicSensor(Class<T> type, String name, String description = name) {
        this.type = type
        this.name = name
        this.description = description
    }

    @Override
    boolean equals(Object o) {
        return o instanceof Sensor && name == ((Sensor) o).name
    }

    @Override
    int hashCode() {
        return name.hashCode()
    }

    @Override
    String toString() {
        return "Sensor: "+name+" ("+type?.name+")"
    }
}
