// Stand-in for the messaging runtime's BasicActorRef: only the members this project calls.
package monterey.venue.management

import monterey.actor.ActorRef

class BasicActorRef implements ActorRef {
    private static final long serialVersionUID = 1L
    private final String id

    BasicActorRef(String id) {
        this.id = id
    }

    String getId() { id }

    boolean equals(Object o) { o instanceof ActorRef && id == ((ActorRef) o).getId() }

    int hashCode() { id == null ? 0 : id.hashCode() }

    /** The id alone, so a ref assigned to a String variable gives the id. */
    String toString() { id }
}
