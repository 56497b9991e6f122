// Stand-in for the management plane's Movable: only the members this project calls.
package brooklyn.policy.loadbalancing

import brooklyn.entity.Entity
import brooklyn.event.basic.BasicConfigKey

/** An item that a balancing policy may move to another container, unless it is configured immovable. */
public interface Movable extends Entity {

    public static final BasicConfigKey<Boolean> IMMOVABLE = new BasicConfigKey<Boolean>(
            Boolean.class, "movable.item.immovable", "Whether the item may not be moved", false)

    void move(Entity destination)
}
