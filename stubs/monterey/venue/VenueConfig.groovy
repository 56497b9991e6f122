// Stand-in for the messaging runtime's VenueConfig: only the members this project calls.
package monterey.venue

import javax.management.MBeanServer

import monterey.actor.factory.ActorFactoryRegistry
import monterey.venue.management.ActorMigrationMode
import monterey.venue.management.VenueId

class VenueConfig {
    final VenueId venueId
    final ActorFactoryRegistry actorFactoryRegistry
    final String displayName
    final ActorMigrationMode actorMigrationMode
    final MBeanServer mbeanServer

    VenueConfig(VenueId venueId, ActorFactoryRegistry actorFactoryRegistry, String displayName, ActorMigrationMode actorMigrationMode, MBeanServer mbeanServer) {
        this.venueId = venueId
        this.actorFactoryRegistry = actorFactoryRegistry
        this.displayName = displayName
        this.actorMigrationMode = actorMigrationMode
        this.mbeanServer = mbeanServer
    }

    static class Builder {
        private final String id
        private ActorFactoryRegistry actorFactoryRegistry
        private String displayName
        private ActorMigrationMode actorMigrationMode
        private MBeanServer mbeanServer

        Builder(String id) {
            this.id = id
        }

        Builder actorFactoryRegistry(ActorFactoryRegistry val) { actorFactoryRegistry = val; return this }

        Builder displayName(String val) { displayName = val; return this }

        Builder actorMigrationMode(ActorMigrationMode val) { actorMigrationMode = val; return this }

        Builder mbeanServer(MBeanServer val) { mbeanServer = val; return this }

        VenueConfig build() {
            return new VenueConfig(new VenueId(id), actorFactoryRegistry, displayName ?: id,
                    actorMigrationMode ?: ActorMigrationMode.USE_DURABLE_SUBSCRIPTION, mbeanServer)
        }
    }
}
