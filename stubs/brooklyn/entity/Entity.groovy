// Stand-in for the management plane's Entity: only the members this project calls.
package brooklyn.entity

import brooklyn.config.ConfigKey
import brooklyn.event.AttributeSensor
import brooklyn.location.Location
import brooklyn.management.Task

/** A managed thing: it has an owner and children, locations, config, attributes and effectors. */
public interface Entity extends Serializable {
    String getId()
    String getDisplayName()
    Entity getOwner()
    Collection<Entity> getOwnedChildren()
    Collection<Entity> getChildren()
    Entity getApplication()
    Collection<Location> getLocations()
    public <T> T getAttribute(AttributeSensor<T> sensor)
    public <T> T getConfig(ConfigKey<T> key)
    public <T> Task<T> invoke(Effector<T> effector, Map<String, ?> parameters)
}
