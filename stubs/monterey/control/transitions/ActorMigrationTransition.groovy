// Stand-in for the control plane's ActorMigrationTransition: only the members this project calls.
package monterey.control.transitions

import monterey.actor.ActorRef
import monterey.control.ActorManager
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.ActorState
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/**
 * Moves an actor between venues: suspends it at the source (its messages wait on the broker),
 * takes it out with its state and topics, moves it in at the target and waits until it runs there.
 * If that last step fails the actor is reported FAILED.
 */
class ActorMigrationTransition extends AbstractTransition {
    private final ActorRef actorRef
    private final VenueId fromVenueId
    private final VenueId toVenueId

    ActorMigrationTransition(ActorRef actorRef, VenueId fromVenueId, VenueId toVenueId) {
        this.actorRef = actorRef
        this.fromVenueId = fromVenueId
        this.toVenueId = toVenueId
    }

    void execute() throws TransitionFailureException {
        ActorManager actor = actorManager(actorRef)
        VenueManager from = venueManager(fromVenueId)
        VenueManager to = venueManager(toVenueId)
        if (fromVenueId == toVenueId) return
        if (!to.isRunning()) throw new TransitionFailureException("Cannot move actor " + actorRef + ": venue " + toVenueId + " is not running")
        VenueInboundControl source = from.getInboundControl()
        VenueInboundControl target = to.getInboundControl()
        withLock(actor.mutex()) {
            if (actor.getVenueId() != fromVenueId) {
                throw new TransitionFailureException("Cannot move actor " + actorRef + " from venue " + fromVenueId + ": it is in venue " + actor.getVenueId())
            }
            onVenue(fromVenueId, "suspend actor " + actorRef) { source.suspendActor(actorRef) }
            awaitActorStatus(fromVenueId, source, actorRef, VenueInboundControl.SUSPENDED)
            ActorState state = onVenue(fromVenueId, "remove actor " + actorRef) { source.removeActor(actorRef) }
            try {
                onVenue(toVenueId, "move in actor " + actorRef) { target.moveInActor(state) }
                awaitActorStatus(toVenueId, target, actorRef, VenueInboundControl.RUNNING)
            } catch (TransitionFailureException e) {
                // it has left the source venue, and is not known to run at the target
                actor.setStatus(VenueInboundControl.FAILED)
                throw e
            }
            actor.setVenueId(toVenueId)
            actor.setStatus(VenueInboundControl.RUNNING)
        }
    }
}
