// Stand-in for the management plane's LoadBalancingPolicy: only the members this project calls.
package brooklyn.policy.loadbalancing

import brooklyn.event.AttributeSensor
import brooklyn.policy.basic.AbstractPolicy

/** Attaches to a pool and holds its metric and model; it does not move items itself. */
public class LoadBalancingPolicy extends AbstractPolicy {
    final AttributeSensor metric
    final DefaultBalanceablePoolModel model

    public LoadBalancingPolicy(Map flags = [:], AttributeSensor metric, DefaultBalanceablePoolModel model) {
        super(flags)
        this.metric = metric
        this.model = model
    }
}
