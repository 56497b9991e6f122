// Stand-in for the management plane's EntityLocal: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.config.ConfigKey
import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor
import brooklyn.event.Sensor
import brooklyn.event.SensorEventListener

/** The entity as its own code, its enrichers and policies see it. */
public interface EntityLocal extends Entity {
    public <T> T setAttribute(AttributeSensor<T> sensor, T value)
    public <T> T setConfig(ConfigKey<T> key, T value)
    public <T> void emit(Sensor<T> sensor, T value)
    public <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener)
}
