// Stand-in for the messaging runtime's venue controller MBean: only the members this project calls.
package monterey.venue.management.jmx

import javax.management.NotificationBroadcasterSupport

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.venue.Venue
import monterey.venue.management.ActorState
import monterey.venue.management.BrokerId
import monterey.venue.management.TransitionId

/** The MBean a venue registers; each operation is handed to the venue, and the venue emits its notifications through it. */
class VenueController extends NotificationBroadcasterSupport implements VenueControllerMBean {
    private final Venue venue

    VenueController(Venue venue) {
        this.venue = venue
    }

    List<String> getBrokerUrls() { venue.getBrokerUrls() }

    String getPrimaryBrokerUrl() { venue.getPrimaryBrokerUrl() }

    void setMetricsNotificationPeriod(int periodMillis) { venue.setMetricsNotificationPeriod(periodMillis) }

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled) { venue.setActorMetricsMessageSourceCountingEnablement(enabled) }

    void setBrokerType(String type, Map<String, String> properties) { venue.setBrokerType(type, properties) }

    void addBroker(BrokerId brokerId) { venue.addBroker(brokerId) }

    void setPrimaryBroker(BrokerId brokerId) { venue.setPrimaryBroker(brokerId) }

    void createActor(String strategy, ActorSpec spec) { venue.createActor(strategy, spec) }

    void moveInActor(ActorState actorState) { venue.moveInActor(actorState) }

    void suspendActor(ActorRef actorRef) { venue.suspendActor(actorRef) }

    ActorState removeActor(ActorRef actorRef) { venue.removeActor(actorRef) }

    void terminateActor(ActorRef actorRef) { venue.terminateActor(actorRef) }

    String getActorStatus(ActorRef actorRef) { venue.getActorStatus(actorRef) }

    void shutdown() { venue.shutdown(TransitionId.nextTransitionId()) }
}
