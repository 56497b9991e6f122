// Stand-in for the management plane's AbstractSensorAdapter: only the members this project calls.
package brooklyn.event.adapter

import brooklyn.entity.basic.AbstractEntity

/** Base of the adapters a SensorRegistry holds: bound to the registry's entity, then activated and closed by it. */
public abstract class AbstractSensorAdapter {
    protected SensorRegistry registry
    protected AbstractEntity entity

    public void register(SensorRegistry registry) {
        this.registry = registry
        this.entity = registry.entity
    }

    public AbstractEntity getEntity() {
        return entity
    }

    public abstract void activate()

    public abstract void deactivate()
}
