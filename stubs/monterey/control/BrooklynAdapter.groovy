// Stand-in for the control plane's BrooklynAdapter: only the members this project calls.
package monterey.control

import monterey.actor.ActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

/** What transitions need from the management plane: the managers by id, and the reconfiguration policy. Lookups of unknown ids give null. */
interface BrooklynAdapter {
    VenueManager lookupVenueManager(VenueId venueId)

    BrokerManager lookupBrokerManager(BrokerId brokerId)

    ActorManager lookupActorManager(ActorRef actorRef)

    Collection<BrokerId> lookupAllBrokerIds()

    Collection<VenueId> lookupAllVenueIds()

    Collection<ActorRef> lookupAllActorRefs()

    ReconfigurationPolicy getReconfigurationPolicy()
}
