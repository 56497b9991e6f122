// Stand-in for the management plane's Cluster: only the members this project calls.
package brooklyn.entity.group

import brooklyn.entity.Group
import brooklyn.entity.trait.Startable
import brooklyn.event.basic.BasicConfigKey

/** A group of like members in one location that can be resized. */
public interface Cluster extends Group, Startable {
    public static final BasicConfigKey<Integer> INITIAL_SIZE = new BasicConfigKey<Integer>(
            Integer.class, "initial.size", "Initial cluster size", 1)

    Integer resize(Integer desiredSize)
}
