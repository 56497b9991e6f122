// Stand-in for the management plane's HASensors: only the members this project calls.
package brooklyn.policy.ha

import brooklyn.event.basic.BasicNotificationSensor

/** Notifications that an entity has failed or recovered; each carries a FailureDescriptor. */
public class HASensors {

    public static final BasicNotificationSensor<FailureDescriptor> ENTITY_FAILED = new BasicNotificationSensor<FailureDescriptor>(
            FailureDescriptor.class, "ha.entityFailed", "Indicates that an entity has failed")

    public static final BasicNotificationSensor<FailureDescriptor> ENTITY_RECOVERED = new BasicNotificationSensor<FailureDescriptor>(
            FailureDescriptor.class, "ha.entityRecovered", "Indicates that a previously failed entity has recovered")

    /** What failed (or recovered), and why. */
    public static class FailureDescriptor {
        private final Object component
        private final String description

        public FailureDescriptor(Object component, String description) {
            this.component = component
            this.description = description
        }

        public Object getComponent() {
            return component
        }

        public String getDescription() {
            return description
        }

        @Override
        public String toString() {
            return "FailureDescriptor("+component+": "+description+")"
        }
    }
}
