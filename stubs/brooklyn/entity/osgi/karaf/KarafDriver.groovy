// Stand-in for the management plane's KarafDriver: only the members this project calls.
package brooklyn.entity.osgi.karaf

import brooklyn.entity.basic.SoftwareProcessDriver

/** The driver of a Karaf container process. */
public interface KarafDriver extends SoftwareProcessDriver {
}
