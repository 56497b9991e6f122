// Stand-in for the messaging runtime's VenueInboundControl: only the members this project calls.
package monterey.venue.management

import monterey.actor.ActorRef
import monterey.actor.ActorSpec

/**
 * What the control plane asks of a venue. Actor start and suspend run on the actor's thread, so
 * createActor, moveInActor and suspendActor return at once: poll getActorStatus for the outcome.
 */
interface VenueInboundControl {
    public static final String STARTING = "STARTING"
    public static final String RUNNING = "RUNNING"
    public static final String SUSPENDING = "SUSPENDING"
    public static final String SUSPENDED = "SUSPENDED"
    public static final String FAILED = "FAILED"
    public static final String TERMINATED = "TERMINATED"

    VenueId getVenueId()

    /** Replaces the venue's JMS admin by a new one of the type ("activemq" or "qpid") with these properties. */
    void setBrokerType(String type, Map<String, String> properties)

    void addBroker(BrokerId brokerId)

    void setPrimaryBroker(BrokerId brokerId)

    void createActor(String strategy, ActorSpec spec)

    void moveInActor(ActorState actorState)

    void suspendActor(ActorRef actorRef)

    /** Takes the actor out of the venue (without terminating it) and returns what is needed to move it in elsewhere. */
    ActorState removeActor(ActorRef actorRef)

    void terminateActor(ActorRef actorRef)

    /** One of the constants above, or null if the venue has no such actor. */
    String getActorStatus(ActorRef actorRef)

    void shutdown()
}
