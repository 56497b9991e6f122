// Stand-in for the management plane's FollowTheSunPolicy: only the members this project calls.
package brooklyn.policy.followthesun

import brooklyn.event.AttributeSensor
import brooklyn.policy.basic.AbstractPolicy

/** Attaches to a pool and holds its usage sensor, model and parameters; it does not move items itself. */
public class FollowTheSunPolicy extends AbstractPolicy {
    final AttributeSensor itemUsageMetric
    final DefaultFollowTheSunModel model
    final FollowTheSunParameters parameters
    final long minPeriodBetweenExecs

    public FollowTheSunPolicy(Map flags = [:], AttributeSensor itemUsageMetric, DefaultFollowTheSunModel model, FollowTheSunParameters parameters) {
        super(flags)
        this.itemUsageMetric = itemUsageMetric
        this.model = model
        this.parameters = parameters
        this.minPeriodBetweenExecs = flags.minPeriodBetweenExecs != null ? ((Number) flags.minPeriodBetweenExecs).longValue() : 100L
    }
}
