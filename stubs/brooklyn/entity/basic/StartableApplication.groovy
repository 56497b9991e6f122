// Stand-in for the management plane's StartableApplication: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable

public interface StartableApplication extends Entity, Startable {
}
