// Stand-in for the control plane's NetworkKillTransition: only the members this project calls.
package monterey.control.transitions

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import monterey.actor.ActorRef
import monterey.control.ActorManager
import monterey.control.BrokerManager
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/**
 * Stops the whole network without moving anything: every venue not yet terminated is shut down
 * (an unreachable one is only logged), then all venues, actors and brokers are marked terminated.
 */
class NetworkKillTransition extends AbstractTransition {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkKillTransition.class)

    void execute() throws TransitionFailureException {
        for (VenueId venueId : adapter.lookupAllVenueIds()) {
            VenueManager venue = adapter.lookupVenueManager(venueId)
            if (venue == null || venue.isTerminated()) continue
            if (!venue.isFailed()) {
                try {
                    venue.getInboundControl().shutdown()
                } catch (Exception e) {
                    LOG.warn("Network kill: could not shut down venue {}; marking it terminated anyway", venueId, e)
                }
            }
            venue.setTerminated()
        }
        for (ActorRef actorRef : adapter.lookupAllActorRefs()) {
            ActorManager actor = adapter.lookupActorManager(actorRef)
            if (actor != null) actor.setStatus(VenueInboundControl.TERMINATED)
        }
        for (BrokerId brokerId : adapter.lookupAllBrokerIds()) {
            BrokerManager broker = adapter.lookupBrokerManager(brokerId)
            if (broker != null) broker.setTerminated()
        }
    }
}
