// Stand-in for the management plane's SubscriptionContext: only the members this project calls.
package brooklyn.management

import brooklyn.entity.Entity
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent
import brooklyn.event.SensorEventListener

/** The subscriptions of one subscriber (an entity, enricher or policy). */
public class SubscriptionContext {
    final SubscriptionManager manager
    final Object subscriber

    public SubscriptionContext(SubscriptionManager manager, Object subscriber) {
        this.manager = manager
        this.subscriber = subscriber
    }

    public <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return manager.subscribe(subscriber, producer, sensor, listener)
    }

    public void unsubscribeAll() {
        manager.unsubscribeAll(subscriber)
    }

    public void publish(SensorEvent<?> event) {
        manager.publish(event)
    }
}
