// Stand-in for the messaging runtime's moving-actor record: only the members this project calls.
package monterey.venue.management

import monterey.actor.ActorSpec

/** An actor taken out of a venue: how to recreate it, the state its suspend returned, and its topics. */
class ActorState implements Serializable {
    private static final long serialVersionUID = 1L

    final String strategy
    final ActorSpec spec
    final Serializable state
    final Set<String> topics

    ActorState(String strategy, ActorSpec spec, Serializable state, Set<String> topics) {
        this.strategy = strategy
        this.spec = spec
        this.state = state
        this.topics = new LinkedHashSet<String>(topics)
    }
}
