// Stand-in for the messaging runtime's JmsMessageListener: only the members this project calls.
package monterey.venue.jms

import monterey.actor.ActorRef
import monterey.venue.management.BrokerId

/** Receives what arrives for one actor: direct messages on its queue and messages on topics it subscribed to. */
interface JmsMessageListener {
    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties)

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties)
}
