/*
 * Extends KarafDriver without declaring any members of its own.
 */
package monterey.brooklyn;

import brooklyn.entity.osgi.karaf.KarafDriver;

public interface KarafVenueDriver extends KarafDriver {
}
