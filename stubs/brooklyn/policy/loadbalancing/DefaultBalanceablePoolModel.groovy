// Stand-in for the management plane's DefaultBalanceablePoolModel: only the members this project calls.
package brooklyn.policy.loadbalancing

import java.util.concurrent.ConcurrentHashMap

/** Bookkeeping of which container holds each item, as a balancing policy's moves leave it. */
public class DefaultBalanceablePoolModel<ContainerType, ItemType> {
    final String name
    private final Map<ItemType, ContainerType> itemContainers = new ConcurrentHashMap<ItemType, ContainerType>()

    public DefaultBalanceablePoolModel(String name) {
        this.name = name
    }

    public String getName() {
        return name
    }

    public void moveItem(ItemType item, ContainerType oldContainer, ContainerType newContainer) {
        itemContainers.put(item, newContainer)
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"("+name+")"
    }
}
