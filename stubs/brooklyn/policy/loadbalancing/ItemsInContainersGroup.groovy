// Stand-in for the management plane's ItemsInContainersGroup: only the members this project calls.
package brooklyn.policy.loadbalancing

import brooklyn.entity.Entity
import brooklyn.entity.Group
import brooklyn.entity.basic.DynamicGroup

/** A group of the balanceable items held by the members of the containers group. */
public class ItemsInContainersGroup extends DynamicGroup {
    private Group containers

    public ItemsInContainersGroup(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    public void setContainers(Group containers) {
        this.containers = containers
        setEntityFilter({ Entity e -> containers.members.any { it instanceof BalanceableContainer && ((BalanceableContainer) it).balanceableItems.contains(e) } })
    }
}
