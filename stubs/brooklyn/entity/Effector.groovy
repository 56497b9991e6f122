// Stand-in for the management plane's Effector: only the members this project calls.
package brooklyn.entity

/** An operation on an entity, called by name with named arguments. */
public interface Effector<T> extends Serializable {
    String getName()
    T call(Entity entity, Map<String, ?> parameters)
}
