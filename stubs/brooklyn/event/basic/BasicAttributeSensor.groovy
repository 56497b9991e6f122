// Stand-in for the management plane's BasicAttributeSensor: only the members this project calls.
package brooklyn.event.basic

import brooklyn.event.AttributeSensor

public class BasicAttributeSensor<T> extends BasicSensor<T> implements AttributeSensor<T> {
    public BasicAttributeSensor(Class<T> type, String name, String description = name) {
        super(type, name, description)
    }
}
