// Stand-in for the messaging runtime's MessageContext: only the members this project calls.
package monterey.actor

/** Where a delivered message came from: its sender, and the topic for a published message (else null). */
class MessageContext {
    final ActorRef source
    final String topic

    MessageContext(ActorRef source, String topic) {
        this.source = source
        this.topic = topic
    }
}
