// Stand-in for the messaging runtime's VenueControllerMBean: only the members this project calls.
package monterey.venue.management.jmx

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.venue.management.ActorState
import monterey.venue.management.BrokerId

/**
 * JMX face of a venue, registered under String.format(VENUE_OBJECT_NAME, venueIdWithoutHyphens).
 * It emits ACTOR_REQUEST_TYPE (userData: ActorSpec), ACTOR_STATUS_TYPE (userData: String[] {actorId, status}),
 * METRICS_VENUE_REPORT_TYPE (userData: VenueMetrics CompositeData) and METRICS_ACTORS_REPORT_TYPE
 * (userData: TabularData, one row per actor, indexed by actorId).
 */
interface VenueControllerMBean {
    public static final String VENUE_OBJECT_NAME = "monterey:type=Venue,id=%s"
    public static final String ACTOR_REQUEST_TYPE = "monterey.event.requestNewActor"
    public static final String ACTOR_STATUS_TYPE = "monterey.event.actorStatus"
    public static final String METRICS_VENUE_REPORT_TYPE = "monterey.event.metrics.venue"
    public static final String METRICS_ACTORS_REPORT_TYPE = "monterey.event.metrics.actors"

    List<String> getBrokerUrls()

    String getPrimaryBrokerUrl()

    /** Period between metrics notifications in ms; <= 0 stops them. */
    void setMetricsNotificationPeriod(int periodMillis)

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled)

    void setBrokerType(String type, Map<String, String> properties)

    void addBroker(BrokerId brokerId)

    void setPrimaryBroker(BrokerId brokerId)

    void createActor(String strategy, ActorSpec spec)

    void moveInActor(ActorState actorState)

    void suspendActor(ActorRef actorRef)

    ActorState removeActor(ActorRef actorRef)

    void terminateActor(ActorRef actorRef)

    String getActorStatus(ActorRef actorRef)

    void shutdown()
}
