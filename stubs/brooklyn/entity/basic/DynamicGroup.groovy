// Stand-in for the management plane's DynamicGroup: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent
import brooklyn.event.SensorEventListener
import brooklyn.event.basic.BasicConfigKey
import brooklyn.management.internal.LocalManagementContext

import com.google.common.base.Predicate

/**
 * A group whose members are the managed entities that its filter accepts. Each entity is checked
 * when it becomes managed, and again whenever it publishes a sensor given to addSubscription.
 */
public class DynamicGroup extends AbstractGroup {
    public static final BasicConfigKey<Object> ENTITY_FILTER = new BasicConfigKey<Object>(
            Object.class, "dynamicgroup.entityfilter", "Filter for entities which will automatically be in the group")

    private Object filter

    public DynamicGroup(Map flags = [:], Entity owner = null) {
        super(flags, owner)
        filter = flags?.entityFilter
        ((LocalManagementContext) getManagementContext()).managementListeners.add({ Entity e, boolean managed ->
                if (managed) check(e) else removeMember(e)
            })
    }

    public void setEntityFilter(Object filter) {
        this.filter = filter
        rescanEntities()
    }

    public void rescanEntities() {
        getManagementContext().entities.each { check(it) }
        members.each { check(it) }
    }

    public <T> void addSubscription(Entity producer, Sensor<T> sensor, Predicate<? super SensorEvent<? super T>> eventFilter = null) {
        subscribe(producer, sensor, { SensorEvent event ->
                if (eventFilter == null || eventFilter.apply(event)) check(event.source)
            } as SensorEventListener)
    }

    protected boolean accepts(Entity e) {
        Object f = filter ?: getConfig(ENTITY_FILTER)
        if (f == null || !getManagementContext().isManaged(e)) return false
        return f instanceof Predicate ? ((Predicate) f).apply(e) : ((Closure) f).call(e)
    }

    protected void check(Entity e) {
        if (e.is(this)) return
        if (accepts(e)) addMember(e) else removeMember(e)
    }
}
