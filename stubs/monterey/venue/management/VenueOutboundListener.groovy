// Stand-in for the messaging runtime's VenueOutboundListener: only the members this project calls.
package monterey.venue.management

import monterey.actor.ActorRef

/** What a venue tells the control plane about (besides actor requests and metrics, which are JMX notifications). */
interface VenueOutboundListener {
    /** status is one of the VenueInboundControl constants. */
    void onActorStatusChanged(ActorRef actorRef, String status)
}
