// Stand-in for the management plane's BalanceableContainer: only the members this project calls.
package brooklyn.policy.loadbalancing

import brooklyn.entity.Entity

/** An entity holding items that a balancing policy may move between containers. */
public interface BalanceableContainer<T> extends Entity {
    Set<T> getBalanceableItems()
}
