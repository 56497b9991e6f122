// Stand-in for the control plane's ActorManager: only the members this project calls.
package monterey.control

import monterey.actor.ActorSpec
import monterey.venue.management.VenueId

/** The control plane's view of one actor, supplied by the management plane; transitions report through the setters. */
interface ActorManager {
    TransitionLock mutex()

    ActorSpec getActorSpec()

    /** Called by the addition transition with the spec the actor was created from. */
    void setActorSpec(ActorSpec spec)

    /** The venue the actor runs in, or null before it is placed. */
    VenueId getVenueId()

    /** Called when the actor has started in (or moved to) the venue. */
    void setVenueId(VenueId venueId)

    /** One of the VenueInboundControl status constants. */
    void setStatus(String status)

    /** Called when the actor has been terminated by a transition; the management plane forgets it. */
    void setTerminated()
}
