// Stand-in for the messaging runtime's ActorRef: only the members this project calls.
package monterey.actor

/** Address of an actor; equal refs have equal ids. */
interface ActorRef extends Serializable {
    String getId()
}
