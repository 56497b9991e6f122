// Stand-in for the management plane's EntitySpecs: only the members this project calls.
package brooklyn.entity.proxying

import brooklyn.entity.Entity

/** Describes an entity to be made: its class, owner, display name and config. */
public class EntitySpecs {
    final Class type
    Entity parent
    String displayName
    final Map config = [:]

    private EntitySpecs(Class type) {
        this.type = type
    }

    public static EntitySpecs spec(Class type) {
        return new EntitySpecs(type)
    }

    public EntitySpecs parent(Entity parent) {
        this.parent = parent
        return this
    }

    public EntitySpecs displayName(String displayName) {
        this.displayName = displayName
        return this
    }

    public EntitySpecs configure(Object key, Object value) {
        config.put(key, value)
        return this
    }

    /** The entity: its ImplementedBy class for an interface, made with the display name and owner, then configured. */
    public Entity create() {
        Class impl = type.isInterface() ? type.getAnnotation(ImplementedBy).value() : type
        Entity result = (Entity) impl.newInstance([displayName: displayName], parent)
        config.each { k, v -> result.setConfig(k, v) }
        return result
    }
}
