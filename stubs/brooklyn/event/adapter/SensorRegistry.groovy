// Stand-in for the management plane's SensorRegistry: only the members this project calls.
package brooklyn.event.adapter

import java.util.concurrent.CopyOnWriteArrayList

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity

/** Holds an entity's sensor adapters: activateAdapters() starts them all, close() stops them all. */
public class SensorRegistry {
    final AbstractEntity entity
    private final List<AbstractSensorAdapter> adapters = new CopyOnWriteArrayList<AbstractSensorAdapter>()
    private volatile boolean activated

    public SensorRegistry(Entity entity) {
        this.entity = (AbstractEntity) entity
    }

    public AbstractEntity getEntity() {
        return entity
    }

    /** Binds the adapter to this registry's entity; one registered after activateAdapters() is activated at once. */
    public <T extends AbstractSensorAdapter> T register(T adapter) {
        adapter.register(this)
        adapters.add(adapter)
        if (activated) adapter.activate()
        return adapter
    }

    public void activateAdapters() {
        activated = true
        for (AbstractSensorAdapter a : adapters) a.activate()
    }

    public void close() {
        activated = false
        for (AbstractSensorAdapter a : adapters) a.deactivate()
    }
}
