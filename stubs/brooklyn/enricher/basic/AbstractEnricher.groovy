// Stand-in for the management plane's AbstractEnricher: only the members this project calls.
package brooklyn.enricher.basic

import brooklyn.entity.Entity
import brooklyn.entity.basic.EntityLocal
import brooklyn.event.Sensor
import brooklyn.event.SensorEventListener

/** Attached to an entity (setEntity), it subscribes to sensors and publishes derived ones on the entity. */
public abstract class AbstractEnricher {
    protected EntityLocal entity

    public void setEntity(EntityLocal entity) {
        this.entity = entity
    }

    public EntityLocal getEntity() {
        return entity
    }

    protected <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return entity.subscribe(producer, sensor, listener)
    }
}
