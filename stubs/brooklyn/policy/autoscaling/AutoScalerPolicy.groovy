// Stand-in for the management plane's AutoScalerPolicy: only the members this project calls.
package brooklyn.policy.autoscaling

import brooklyn.policy.basic.AbstractPolicy

/** Attaches to a pool and holds its size bounds; it does not resize anything itself. */
public class AutoScalerPolicy extends AbstractPolicy {
    final int minPoolSize

    public AutoScalerPolicy(Map flags = [:]) {
        super(flags)
        this.minPoolSize = flags.minPoolSize != null ? ((Number) flags.minPoolSize).intValue() : 0
    }
}
