// Stand-in for the messaging runtime's Actor: only the members this project calls.
package monterey.actor

/**
 * An actor run by a venue. All calls come on the actor's own thread, one at a time. A new actor
 * gets init only; an actor moved in from another venue gets init, then resume with the state its
 * suspend returned in the old venue.
 */
interface Actor {
    void init(ActorContext context)

    void onMessage(Object payload, MessageContext messageContext)

    /** Called before the actor leaves its venue; returns the state to carry along (may be null). */
    Serializable suspend()

    void resume(Serializable state)

    /** Called when the actor is removed for good. */
    void terminate()
}
