// Stand-in for the messaging runtime's BrokerId: only the members this project calls.
package monterey.venue.management

/** A broker is identified by its URL. */
class BrokerId implements Serializable {
    private static final long serialVersionUID = 1L
    private final String id

    BrokerId(String url) {
        this.id = url
    }

    String getId() { id }

    boolean equals(Object o) { o instanceof BrokerId && id == ((BrokerId) o).id }

    int hashCode() { id == null ? 0 : id.hashCode() }

    String toString() { id }
}
