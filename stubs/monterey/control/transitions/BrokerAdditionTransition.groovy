// Stand-in for the control plane's BrokerAdditionTransition: only the members this project calls.
package monterey.control.transitions

import monterey.control.BrokerManager
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

/** Tells every running venue about a registered broker; when it is the only broker it becomes their primary. */
class BrokerAdditionTransition extends AbstractTransition {
    private final BrokerId brokerId

    BrokerAdditionTransition(BrokerId brokerId) {
        this.brokerId = brokerId
    }

    void execute() throws TransitionFailureException {
        BrokerManager broker = adapter.lookupBrokerManager(brokerId)
        if (broker == null) throw new TransitionFailureException("Broker " + brokerId + " does not exist (BrokerAdditionTransition)")
        withLock(broker.mutex()) {
            boolean onlyBroker = adapter.lookupAllBrokerIds().size() == 1
            for (VenueId venueId : adapter.lookupAllVenueIds()) {
                VenueManager venue = adapter.lookupVenueManager(venueId)
                if (venue == null || !venue.isRunning()) continue
                withLock(venue.mutex()) {
                    if (onlyBroker) {
                        onVenue(venueId, "set primary broker " + brokerId) { venue.getInboundControl().setPrimaryBroker(brokerId) }
                    } else {
                        onVenue(venueId, "add broker " + brokerId) { venue.getInboundControl().addBroker(brokerId) }
                    }
                }
            }
        }
    }
}
