// Stand-in for the management plane's AbstractPolicy: only the members this project calls.
package brooklyn.policy.basic

import brooklyn.entity.Entity
import brooklyn.entity.basic.EntityLocal
import brooklyn.event.Sensor
import brooklyn.event.SensorEventListener
import brooklyn.policy.Policy

/** A policy attached to an entity (setEntity); its name comes from the flag {@code name}. */
public abstract class AbstractPolicy implements Policy {
    final String name
    protected EntityLocal entity
    boolean suspended

    public AbstractPolicy(Map flags = [:]) {
        name = flags?.name ?: getClass().simpleName
    }

    public void setEntity(EntityLocal entity) {
        this.entity = entity
    }

    public void suspend() {
        suspended = true
    }

    public EntityLocal getEntity() {
        return entity
    }

    protected <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return entity.subscribe(producer, sensor, listener)
    }
}
