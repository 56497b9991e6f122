// Stand-in for the management plane's AbstractTransformingEnricher: only the members this project calls.
package brooklyn.enricher.basic

import brooklyn.entity.Entity
import brooklyn.entity.basic.EntityLocal
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent
import brooklyn.event.SensorEventListener

/** Receives the source sensor's events from the producer and publishes a value on the target sensor. */
public abstract class AbstractTransformingEnricher<T> extends AbstractEnricher implements SensorEventListener<T> {
    protected final Entity producer
    protected final Sensor<T> source
    protected final Sensor<?> target

    public AbstractTransformingEnricher(Entity producer, Sensor<T> source, Sensor<?> target) {
        this.producer = producer
        this.source = source
        this.target = target
    }

    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity)
        subscribe(producer, source, this)
    }

    public abstract void onEvent(SensorEvent<T> event)
}
