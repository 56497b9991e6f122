// Stand-in for the management plane's Policy: only the members this project calls.
package brooklyn.policy

import brooklyn.entity.basic.EntityLocal

/** Management logic attached to an entity. */
public interface Policy {
    String getName()
    void setEntity(EntityLocal entity)
}
