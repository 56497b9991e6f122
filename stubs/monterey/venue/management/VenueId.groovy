// Stand-in for the messaging runtime's VenueId: only the members this project calls.
package monterey.venue.management

class VenueId implements Serializable {
    private static final long serialVersionUID = 1L
    private final String id

    VenueId(String id) {
        this.id = id
    }

    String getId() { id }

    boolean equals(Object o) { o instanceof VenueId && id == ((VenueId) o).id }

    int hashCode() { id == null ? 0 : id.hashCode() }

    String toString() { id }
}
