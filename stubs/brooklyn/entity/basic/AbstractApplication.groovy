// Stand-in for the management plane's AbstractApplication: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable
import brooklyn.location.Location

/** The root of an entity tree: starting it manages the tree and starts its startable children in the locations. */
public abstract class AbstractApplication extends AbstractEntity implements StartableApplication {

    public AbstractApplication(Map flags = [:]) {
        super(flags, null)
    }

    public void start(Collection<? extends Location> locations) {
        getManagementContext().manage(this)
        getLocations().addAll(locations)
        getOwnedChildren().each { if (it instanceof Startable) ((Startable) it).start(locations) }
        setAttribute(SERVICE_UP, true)
    }

    public void stop() {
        getOwnedChildren().each { if (it instanceof Startable) ((Startable) it).stop() }
        setAttribute(SERVICE_UP, false)
    }

    public void restart() {
        throw new UnsupportedOperationException()
    }
}
