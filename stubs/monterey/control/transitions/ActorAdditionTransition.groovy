// Stand-in for the control plane's ActorAdditionTransition: only the members this project calls.
package monterey.control.transitions

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.control.ActorManager
import monterey.control.InvalidConfigurationException
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.BasicActorRef
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/**
 * Creates an actor (its spec must carry the id of a registered actor manager) in the given venue,
 * or in the one the reconfiguration policy chooses when the venue is null, and waits until it runs.
 */
class ActorAdditionTransition extends AbstractTransition {
    private final String strategy
    private final ActorSpec spec
    private final VenueId requestedVenueId

    ActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId) {
        this.strategy = strategy
        this.spec = spec
        this.requestedVenueId = venueId
    }

    void execute() throws TransitionFailureException {
        ActorRef actorRef = new BasicActorRef(spec.getId())
        ActorManager actor = actorManager(actorRef)
        VenueId venueId = requestedVenueId
        if (venueId == null) {
            try {
                venueId = adapter.getReconfigurationPolicy().chooseVenueForNewActor(spec)
            } catch (InvalidConfigurationException e) {
                throw new TransitionFailureException("Cannot add actor " + actorRef + ": " + e.getMessage(), e)
            }
        }
        VenueManager venue = adapter.lookupVenueManager(venueId)
        if (venue == null) throw new TransitionFailureException("Cannot add actor " + actorRef + ": venue " + venueId + " does not exist")
        if (!venue.isRunning()) throw new TransitionFailureException("Cannot add actor " + actorRef + ": venue " + venueId + " is not running")
        VenueInboundControl control = venue.getInboundControl()
        VenueId chosen = venueId
        withLock(venue.mutex()) {
            withLock(actor.mutex()) {
                actor.setActorSpec(spec)
                onVenue(chosen, "create actor " + actorRef) { control.createActor(strategy, spec) }
                awaitActorStatus(chosen, control, actorRef, VenueInboundControl.RUNNING)
                actor.setVenueId(chosen)
                actor.setStatus(VenueInboundControl.RUNNING)
            }
        }
    }
}
