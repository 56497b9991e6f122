// Stand-in for the control plane's VenueShutdownTransition: only the members this project calls.
package monterey.control.transitions

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.control.ActorManager
import monterey.control.InvalidConfigurationException
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/**
 * Shuts a venue down: its movable actors move to the venues the policy chooses; immovable ones (and
 * movable ones with nowhere to go) are terminated. A venue already terminated is left alone; a
 * failed one is only marked terminated.
 */
class VenueShutdownTransition extends AbstractTransition {
    private static final Logger LOG = LoggerFactory.getLogger(VenueShutdownTransition.class)

    private final VenueId venueId

    VenueShutdownTransition(VenueId venueId) {
        this.venueId = venueId
    }

    void execute() throws TransitionFailureException {
        VenueManager venue = venueManager(venueId)
        VenueInboundControl control = venue.getInboundControl()
        withLock(venue.mutex()) {
            if (venue.isTerminated()) return
            if (venue.isFailed()) {
                venue.setTerminated()
                return
            }
            venue.setPlannedTerminating()
            for (ActorRef actorRef : adapter.lookupAllActorRefs()) {
                ActorManager actor = adapter.lookupActorManager(actorRef)
                if (actor == null || actor.getVenueId() != venueId) continue
                VenueId target = null
                if (actor.getActorSpec()?.getMovability() != ActorSpec.ActorMovability.IMMOVABLE) {
                    try {
                        target = adapter.getReconfigurationPolicy().chooseNewVenue(actorRef, venueId)
                    } catch (InvalidConfigurationException e) {
                        LOG.warn("Venue {} shutting down: terminating actor {}, which has nowhere to move ({})", venueId, actorRef, e.getMessage())
                    }
                }
                if (target != null) {
                    ActorMigrationTransition move = new ActorMigrationTransition(actorRef, venueId, target)
                    move.setBrooklynAdapter(adapter)
                    move.execute()
                } else {
                    withLock(actor.mutex()) {
                        onVenue(venueId, "terminate actor " + actorRef) {
                            if (control.getActorStatus(actorRef) != null) control.terminateActor(actorRef)
                        }
                        actor.setStatus(VenueInboundControl.TERMINATED)
                        actor.setTerminated()
                    }
                }
            }
            onVenue(venueId, "shut down") { control.shutdown() }
            venue.setTerminated()
        }
    }
}
