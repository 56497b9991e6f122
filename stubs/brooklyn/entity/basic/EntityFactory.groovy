// Stand-in for the management plane's EntityFactory: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity

/** Makes a new entity under the given owner; a closure taking (flags, owner) serves as one. */
public interface EntityFactory<T extends Entity> {
    T newEntity(Map flags, Entity owner)
}
