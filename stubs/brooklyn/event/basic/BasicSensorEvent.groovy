// Stand-in for the management plane's BasicSensorEvent: only the members this project calls.
package brooklyn.event.basic

import brooklyn.entity.Entity
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent

public class BasicSensorEvent<T> implements SensorEvent<T> {
    final Sensor<T> sensor
    final Entity source
    final T value
    final long timestamp

    public BasicSensorEvent(Sensor<T> sensor, Entity source, T value, long timestamp = System.currentTimeMillis()) {
        this.sensor = sensor
        this.source = source
        this.value = value
        this.timestamp = timestamp
    }

    @Override
    String toString() {
        return source+"."+sensor.name+"="+value+" @ "+timestamp
    }
}
