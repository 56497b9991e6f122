// Stand-in for the management plane's DynamicFabric: only the members this project calls.
package brooklyn.entity.group

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.EntityFactory
import brooklyn.entity.trait.Startable
import brooklyn.location.Location

/**
 * Starts one entity per location, made by the {@code newEntity} factory and named with
 * {@code displayNamePrefix} and the location's name.
 */
public class DynamicFabric extends AbstractEntity implements Startable {
    private final EntityFactory factory
    private final String displayNamePrefix

    public DynamicFabric(Map flags = [:], Entity owner = null) {
        super(flags, owner)
        factory = flags.newEntity as EntityFactory
        displayNamePrefix = flags.displayNamePrefix ?: ""
    }

    public void start(Collection<? extends Location> locations) {
        for (Location loc : locations) {
            Entity member = factory.newEntity([displayName: displayNamePrefix+loc.name], this)
            if (member.owner == null) ((AbstractEntity) member).setOwner(this)
            getManagementContext().manage(member)
            getLocations().add(loc)
            if (member instanceof Startable) ((Startable) member).start([loc])
        }
        setAttribute(SERVICE_UP, true)
    }

    public void stop() {
        getOwnedChildren().each { if (it instanceof Startable) ((Startable) it).stop() }
        setAttribute(SERVICE_UP, false)
    }

    public void restart() {
        throw new UnsupportedOperationException()
    }
}
