// Stand-in for the control plane's transitions: shared helpers of the transitions below (not called by the project directly).
package monterey.control.transitions

import monterey.actor.ActorRef
import monterey.control.ActorManager
import monterey.control.BrooklynAdapter
import monterey.control.TransitionFailureException
import monterey.control.TransitionLock
import monterey.control.VenueManager
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/**
 * A transition is given the adapter, then execute() runs it on the calling thread. Every call to a
 * venue's inbound control that throws (e.g. its MBean is unreachable) and every wait that times out
 * ends the transition with a TransitionFailureException.
 */
abstract class AbstractTransition {
    protected static final long LOCK_TIMEOUT_MS = 30 * 1000
    protected static final long STATUS_TIMEOUT_MS = 30 * 1000
    private static final long POLL_PERIOD_MS = 20

    protected BrooklynAdapter adapter

    void setBrooklynAdapter(BrooklynAdapter adapter) {
        this.adapter = adapter
    }

    abstract void execute() throws TransitionFailureException

    protected VenueManager venueManager(VenueId venueId) throws TransitionFailureException {
        VenueManager result = adapter.lookupVenueManager(venueId)
        if (result == null) throw new TransitionFailureException("Venue " + venueId + " does not exist (" + getClass().getSimpleName() + ")")
        return result
    }

    protected ActorManager actorManager(ActorRef actorRef) throws TransitionFailureException {
        ActorManager result = adapter.lookupActorManager(actorRef)
        if (result == null) throw new TransitionFailureException("Actor " + actorRef + " does not exist (" + getClass().getSimpleName() + ")")
        return result
    }

    /** Runs body holding the lock (waiting at most LOCK_TIMEOUT_MS for it). */
    protected static <T> T withLock(TransitionLock lock, Closure<T> body) throws TransitionFailureException {
        lock.acquire(LOCK_TIMEOUT_MS)
        try {
            return body.call()
        } finally {
            lock.release()
        }
    }

    /** Runs a call on a venue's control, turning any failure into a TransitionFailureException. */
    protected static <T> T onVenue(VenueId venueId, String what, Closure<T> call) throws TransitionFailureException {
        try {
            return call.call()
        } catch (TransitionFailureException e) {
            throw e
        } catch (Exception e) {
            Throwable root = e
            while (root.getCause() != null) root = root.getCause()
            throw new TransitionFailureException("Venue " + venueId + " failed to " + what + ": " + root, e)
        }
    }

    /** Polls the actor's status at the venue until it is the wanted one; FAILED, gone, or a timeout fail the transition. */
    protected static void awaitActorStatus(VenueId venueId, VenueInboundControl control, ActorRef actorRef, String wanted) throws TransitionFailureException {
        long deadline = System.currentTimeMillis() + STATUS_TIMEOUT_MS
        while (true) {
            String status = onVenue(venueId, "report status of actor " + actorRef) { control.getActorStatus(actorRef) }
            if (status == wanted) return
            if (status == null || status == VenueInboundControl.FAILED || status == VenueInboundControl.TERMINATED) {
                throw new TransitionFailureException("Actor " + actorRef + " at venue " + venueId + " is " + (status ?: "absent") + ", expected " + wanted)
            }
            if (System.currentTimeMillis() > deadline) {
                throw new TransitionFailureException("Timed out after " + STATUS_TIMEOUT_MS + "ms waiting for actor " + actorRef + " at venue " + venueId + " to be " + wanted + " (is " + status + ")")
            }
            try {
                Thread.sleep(POLL_PERIOD_MS)
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt()
                throw new TransitionFailureException("Interrupted waiting for actor " + actorRef + " at venue " + venueId + " to be " + wanted, e)
            }
        }
    }
}
