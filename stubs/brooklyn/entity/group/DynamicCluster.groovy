// Stand-in for the management plane's DynamicCluster: only the members this project calls.
package brooklyn.entity.group

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.AbstractGroup
import brooklyn.entity.basic.EntityFactory
import brooklyn.entity.trait.Startable
import brooklyn.event.basic.BasicConfigKey
import brooklyn.location.Location
import brooklyn.util.flags.SetFromFlag

import com.google.common.collect.Iterables

/**
 * A cluster in one location whose members the factory makes (flag {@code newEntity} or
 * {@code factory}). Each new member is owned by the cluster, managed, started in the location and
 * then handed to the {@code postStartEntity} closure; shrinking stops and drops the newest members.
 */
public class DynamicCluster extends AbstractGroup implements Cluster {
    @SetFromFlag("factory")
    public static final BasicConfigKey<EntityFactory> FACTORY = new BasicConfigKey<EntityFactory>(
            EntityFactory.class, "cluster.factory", "Factory for creating the cluster's members")

    private final Closure postStartEntity
    private Location location

    public DynamicCluster(Map flags = [:], Entity owner = null) {
        super(flags, owner)
        if (flags.newEntity != null) setConfig(FACTORY, flags.newEntity as EntityFactory)
        postStartEntity = flags.postStartEntity
    }

    public void start(Collection<? extends Location> locations) {
        location = Iterables.getOnlyElement(locations)
        getLocations().add(location)
        resize(getConfig(INITIAL_SIZE))
        setAttribute(SERVICE_UP, true)
    }

    public void stop() {
        getMembers().reverse().each { if (it instanceof Startable) ((Startable) it).stop() }
        setAttribute(SERVICE_UP, false)
    }

    public void restart() {
        throw new UnsupportedOperationException()
    }

    public synchronized Integer resize(Integer desiredSize) {
        while (getCurrentSize() < desiredSize) {
            Entity member = getConfig(FACTORY).newEntity([:], this)
            if (member.owner == null) ((AbstractEntity) member).setOwner(this)
            getManagementContext().manage(member)
            addMember(member)
            if (member instanceof Startable) ((Startable) member).start([location])
            if (member.locations.isEmpty()) member.locations.add(location)
            postStartEntity?.call(member)
        }
        while (getCurrentSize() > desiredSize) {
            Entity member = getMembers().last()
            if (member instanceof Startable) ((Startable) member).stop()
            removeMember(member)
            ((AbstractEntity) member).clearOwner()
            getManagementContext().unmanage(member)
        }
        return getCurrentSize()
    }
}
