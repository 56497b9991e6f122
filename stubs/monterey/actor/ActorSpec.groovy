// Stand-in for the messaging runtime's ActorSpec: only the members this project calls.
package monterey.actor

/** What to create: actor type (class name for the pojo strategy), names, config, and an id once assigned. */
class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L

    static enum ActorMovability { MOVABLE, IMMOVABLE }

    private final String type
    private final String displayName
    private final String description
    private final Map configuration
    private final ActorMovability movability
    private String id

    ActorSpec(String type, String displayName) {
        this(type, displayName, null, [:], ActorMovability.MOVABLE)
    }

    ActorSpec(String type, String displayName, Map configuration) {
        this(type, displayName, null, configuration, ActorMovability.MOVABLE)
    }

    ActorSpec(String type, String displayName, String description, Map configuration) {
        this(type, displayName, description, configuration, ActorMovability.MOVABLE)
    }

    ActorSpec(String type, String displayName, Map configuration, ActorMovability movability) {
        this(type, displayName, null, configuration, movability)
    }

    ActorSpec(String type, String displayName, String description, Map configuration, ActorMovability movability) {
        this.type = type
        this.displayName = displayName
        this.description = description
        this.configuration = (configuration != null) ? new LinkedHashMap(configuration) : null
        this.movability = movability ?: ActorMovability.MOVABLE
    }

    /** Sets the actor id and returns this spec. */
    ActorSpec id(String val) {
        this.id = val
        return this
    }

    String getId() { id }
    String getType() { type }
    String getDisplayName() { displayName }
    String getDescription() { description }
    Map getConfiguration() { configuration }
    ActorMovability getMovability() { movability }

    String toString() { "ActorSpec(id=$id, type=$type, displayName=$displayName)" }
}
