// Stand-in for the control plane's ReconfigurationPolicy: only the members this project calls.
package monterey.control

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

/** Where transitions place actors and which broker a venue uses; supplied by the management plane. */
interface ReconfigurationPolicy {
    VenueId chooseNewVenue(ActorRef actorRef, VenueId oldVenueId) throws InvalidConfigurationException

    Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId oldVenueId) throws InvalidConfigurationException

    BrokerId choosePrimaryBroker(VenueId venueId) throws InvalidConfigurationException

    BrokerId chooseNewPrimaryBroker(VenueId venueId, BrokerId oldBrokerId) throws InvalidConfigurationException

    VenueId chooseVenueForNewActor(ActorSpec actorSpec) throws InvalidConfigurationException

    VenueId chooseVenueForNewActor(ActorRef actorRef) throws InvalidConfigurationException
}
