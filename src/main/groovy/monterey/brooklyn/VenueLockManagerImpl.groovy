/*
 * The control plane's view of one venue entity. Transitions lock it, act on the venue through its
 * inbound control and report the outcome through the setters, which also set the entity's
 * PLANNED_TERMINATING, TERMINATED and FAILED sensors; a failure is announced as ENTITY_FAILED and
 * fails the actors the venue holds. It is also the venue's outbound listener: an actor status the
 * venue reports is passed to that actor's entity while the actor is in this venue.
 */
package monterey.brooklyn

import brooklyn.policy.ha.HASensors

import monterey.actor.ActorRef
import monterey.control.TransitionLock
import monterey.control.VenueManager
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl
import monterey.venue.management.VenueOutboundListener

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class VenueLockManagerImpl implements VenueManager, VenueOutboundListener {
    private static final Logger LOG = LoggerFactory.getLogger(VenueLockManagerImpl.class)

    private final Venue venue
    private final VenueId venueId
    private final VenueInboundControl inboundControl
    private final TransitionLock mutex = new TransitionLock(this)

    private volatile boolean running
    private volatile boolean plannedTerminating
    private volatile boolean terminated
    private volatile boolean failed

    public VenueLockManagerImpl(Venue venue, VenueId venueId, VenueInboundControl inboundControl) {
        this.venue = venue
        this.venueId = venueId
        this.inboundControl = inboundControl
    }

    public VenueId getVenueId() {
        return venueId
    }

    public TransitionLock mutex() {
        return mutex
    }

    public VenueInboundControl getInboundControl() {
        return inboundControl
    }

    public VenueOutboundListener getVenueOutboundListener() {
        return this
    }

    public boolean isRunning() {
        return running && !plannedTerminating && !terminated && !failed
    }

    public void setRunning() {
        running = true
    }

    public void setPlannedTerminating() {
        plannedTerminating = true
        venue.setAttribute(Venue.PLANNED_TERMINATING, true)
    }

    public boolean isTerminated() {
        return terminated
    }

    public void setTerminated() {
        terminated = true
        venue.setAttribute(Venue.TERMINATED, true)
    }

    public boolean isFailed() {
        return failed
    }

    /** Only the first call counts. The actors then in this venue are reported FAILED. */
    public void setFailed(Exception cause) {
        synchronized (this) {
            if (failed) return
            failed = true
        }
        LOG.warn("Venue {} failed: {}", venueId, cause?.getMessage())
        venue.setAttribute(Venue.FAILED, true)
        venue.emit(HASensors.ENTITY_FAILED, new HASensors.FailureDescriptor(venue, "venue " + venueId + " failed: " + cause?.getMessage()))
        for (Actor actor : actorsHere()) {
            actor.getActorLockManager().setStatus(VenueInboundControl.FAILED)
        }
    }

    /** Ignored for actors not (or no longer) in this venue, and once the venue has failed. */
    public void onActorStatusChanged(ActorRef actorRef, String status) {
        if (failed) return
        Actor actor = actorsHere().find { Actor a -> a.getActorRef() == actorRef }
        if (actor == null) {
            LOG.debug("Venue {}: status {} of actor {}, which is not known to be here; ignored", venueId, status, actorRef)
            return
        }
        actor.getActorLockManager().setStatus(status)
    }

    private Collection<Actor> actorsHere() {
        return venue.getBalanceableItems() ?: []
    }

    @Override
    public String toString() {
        return "VenueManager(" + venueId + ")"
    }
}
