// Stand-in for the messaging runtime's DelegatingVenueOutboundControl: only the members this project calls.
package monterey.venue

import monterey.actor.ActorRef
import monterey.venue.management.VenueOutboundListener

/** Passes venue callbacks on to a delegate that can be set later; drops them while none is set. */
class DelegatingVenueOutboundControl implements VenueOutboundListener {
    volatile VenueOutboundListener delegate

    void onActorStatusChanged(ActorRef actorRef, String status) {
        VenueOutboundListener d = delegate
        if (d != null) d.onActorStatusChanged(actorRef, status)
    }
}
