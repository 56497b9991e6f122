// Stand-in for the messaging runtime's JMS naming scheme: only the members this project calls.
package monterey.venue.jms.spi

import monterey.actor.ActorRef
import monterey.venue.management.VenueId

/** Destination names: one queue per actor id for direct messages, one topic per topic name. */
class JmsNaming {
    final VenueId venueId

    JmsNaming(VenueId venueId) {
        this.venueId = venueId
    }

    String queueName(ActorRef actorRef) {
        return "monterey.actor." + actorRef.getId()
    }

    String topicName(String topic) {
        return "monterey.topic." + topic
    }
}
