// Stand-in for the management plane's SubscriptionManager: only the members this project calls.
package brooklyn.management

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

import brooklyn.entity.Entity
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent
import brooklyn.event.SensorEventListener

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Delivers each published event to the subscriptions on its sensor whose producer is the event's
 * source or null (any entity). Delivery is asynchronous, and in publication order per subscriber.
 */
public class SubscriptionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionManager.class)

    /**
     * Brooklyn's SubscriptionManager is an interface, while this stub is a concrete class that
     * runs every delivery on the executor passed to its constructor.
     */
    private final ExecutorService executor
    private final List<Map> subscriptions = new CopyOnWriteArrayList<Map>()
    private final Map<Object, SerialQueue> queues = [:].asSynchronized()

    public SubscriptionManager(ExecutorService executor) {
        this.executor = executor
    }

    public <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return subscribe(null, producer, sensor, listener)
    }

    /**
     * The returned handle is the plain Map built below, and unsubscribe removes it by map
     * equality; Brooklyn's subscribe calls return a SubscriptionHandle instead.
     */
    public <T> Object subscribe(Object subscriber, Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        Map s = [subscriber: subscriber ?: listener, producer: producer, sensor: sensor, listener: listener]
        subscriptions.add(s)
        return s
    }

    public boolean unsubscribe(Object handle) {
        return subscriptions.remove(handle)
    }

    public void unsubscribeAll(Object subscriber) {
        subscriptions.removeAll(subscriptions.findAll { it.subscriber.is(subscriber) })
        queues.remove(subscriber)
    }

    public void publish(SensorEvent<?> event) {
        subscriptions.each { Map s ->
            if ((s.producer == null || s.producer.is(event.source)) && s.sensor == event.sensor) {
                SerialQueue q
                synchronized (queues) {
                    q = queues.get(s.subscriber)
                    if (q == null) queues.put(s.subscriber, q = new SerialQueue())
                }
                q.add({ ((SensorEventListener) s.listener).onEvent(event) } as Runnable)
            }
        }
    }

    /** Runs its tasks one at a time, in order, on the shared executor. */
    private class SerialQueue {
        private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>()
        private boolean running

        void add(Runnable r) {
            tasks.add(r)
            synchronized (this) {
                if (running) return
                running = true
            }
            executor.execute({ drain() } as Runnable)
        }

        private void drain() {
            while (true) {
                Runnable r
                synchronized (this) {
                    r = tasks.poll()
                    if (r == null) { running = false; return }
                }
                try {
                    r.run()
                } catch (Throwable t) {
                    LOG.warn("Error delivering sensor event", t)
                }
            }
        }
    }
}
