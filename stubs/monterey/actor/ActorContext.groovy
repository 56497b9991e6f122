// Stand-in for the messaging runtime's ActorContext: only the members this project calls.
package monterey.actor

/** What a venue offers to the actor it runs. The send methods may be called from any thread. */
interface ActorContext {
    ActorRef getSelf()

    ActorSpec getActorSpec()

    void sendTo(ActorRef target, Serializable payload)

    void publish(String topic, Serializable payload)

    void subscribe(String topic)

    /** Asks the network to create an actor (an id is assigned if the spec has none); returns its ref. */
    ActorRef newActor(ActorSpec spec)
}
