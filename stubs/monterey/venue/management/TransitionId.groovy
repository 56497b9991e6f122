// Stand-in for the messaging runtime's TransitionId: only the members this project calls.
package monterey.venue.management

import java.util.concurrent.atomic.AtomicLong

class TransitionId implements Serializable {
    private static final long serialVersionUID = 1L
    private static final AtomicLong COUNTER = new AtomicLong()
    private final long id

    TransitionId(long id) {
        this.id = id
    }

    static TransitionId nextTransitionId() {
        return new TransitionId(COUNTER.incrementAndGet())
    }

    boolean equals(Object o) { o instanceof TransitionId && id == ((TransitionId) o).id }

    int hashCode() { (int) id }

    String toString() { "transition-" + id }
}
