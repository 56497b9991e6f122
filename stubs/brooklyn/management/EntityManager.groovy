// Stand-in for the management plane's EntityManager: only the members this project calls.
package brooklyn.management

import brooklyn.entity.Entity
import brooklyn.entity.proxying.EntitySpecs

/** Makes entities from their specs; the caller then manages them. */
public interface EntityManager {
    Entity createEntity(EntitySpecs spec)
}
