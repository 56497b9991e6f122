// Stand-in for the messaging runtime's VenueInboundControlToJmx: only the members this project calls.
package monterey.venue.management.jmx

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.venue.management.ActorState
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/** Inbound control that forwards each call to a (proxy of the) venue's controller MBean. */
class VenueInboundControlToJmx implements VenueInboundControl {
    private final VenueId venueId
    private final VenueControllerMBean mbean

    VenueInboundControlToJmx(VenueId venueId, VenueControllerMBean mbean) {
        this.venueId = venueId
        this.mbean = mbean
    }

    VenueId getVenueId() { venueId }

    void setBrokerType(String type, Map<String, String> properties) { mbean.setBrokerType(type, properties) }

    void addBroker(BrokerId brokerId) { mbean.addBroker(brokerId) }

    void setPrimaryBroker(BrokerId brokerId) { mbean.setPrimaryBroker(brokerId) }

    void createActor(String strategy, ActorSpec spec) { mbean.createActor(strategy, spec) }

    void moveInActor(ActorState actorState) { mbean.moveInActor(actorState) }

    void suspendActor(ActorRef actorRef) { mbean.suspendActor(actorRef) }

    ActorState removeActor(ActorRef actorRef) { mbean.removeActor(actorRef) }

    void terminateActor(ActorRef actorRef) { mbean.terminateActor(actorRef) }

    String getActorStatus(ActorRef actorRef) { mbean.getActorStatus(actorRef) }

    void shutdown() { mbean.shutdown() }

    String toString() { "VenueInboundControlToJmx(" + venueId + ")" }
}
