// Stand-in for the control plane's VenueAdditionTransition: only the members this project calls.
package monterey.control.transitions

import monterey.control.InvalidConfigurationException
import monterey.control.TransitionFailureException
import monterey.control.VenueManager
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

/** Connects a registered venue to the known brokers (the policy's primary first) and marks it running. */
class VenueAdditionTransition extends AbstractTransition {
    private final VenueId venueId

    VenueAdditionTransition(VenueId venueId) {
        this.venueId = venueId
    }

    void execute() throws TransitionFailureException {
        VenueManager venue = venueManager(venueId)
        VenueInboundControl control = venue.getInboundControl()
        withLock(venue.mutex()) {
            Collection<BrokerId> brokerIds = adapter.lookupAllBrokerIds()
            if (!brokerIds.isEmpty()) {
                BrokerId primary
                try {
                    primary = adapter.getReconfigurationPolicy().choosePrimaryBroker(venueId)
                } catch (InvalidConfigurationException e) {
                    throw new TransitionFailureException("Cannot add venue " + venueId + ": " + e.getMessage(), e)
                }
                onVenue(venueId, "set primary broker " + primary) { control.setPrimaryBroker(primary) }
                for (BrokerId brokerId : brokerIds) {
                    if (brokerId != primary) onVenue(venueId, "add broker " + brokerId) { control.addBroker(brokerId) }
                }
            }
            venue.setRunning()
        }
    }
}
