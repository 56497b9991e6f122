// Stand-in for the management plane's BalanceableWorkerPool: only the members this project calls.
package brooklyn.policy.loadbalancing

import brooklyn.entity.Entity
import brooklyn.entity.Group
import brooklyn.entity.basic.AbstractEntity

/** A pool made of a group of containers and a group of the items they hold; policies attach to it. */
public class BalanceableWorkerPool extends AbstractEntity {
    private Group containerGroup
    private Group itemGroup

    public BalanceableWorkerPool(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    public void setContents(Group containerGroup, Group itemGroup) {
        this.containerGroup = containerGroup
        this.itemGroup = itemGroup
    }

    public Group getContainerGroup() {
        return containerGroup
    }

    public Group getItemGroup() {
        return itemGroup
    }
}
