/*
 * The default venue of a network: a venue that runs in a Karaf container which start installs and
 * launches on a machine of the location (through KarafVenueSshDriver). Once the container is up,
 * the venue is reached over the container's JMX connector and joined to the network as an
 * ExternalVenue is.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.event.basic.BasicConfigKey
import brooklyn.location.Location
import brooklyn.location.MachineProvisioningLocation
import brooklyn.location.basic.SshMachineLocation
import brooklyn.util.flags.SetFromFlag

import com.google.common.collect.Iterables

import monterey.brooklyn.karaf.KarafContainer

public class KarafVenue extends ExternalVenue implements KarafContainer {

    @SetFromFlag("loggingProperties")
    public static final BasicConfigKey<String> SUGGESTED_LOGGING_PROPERTIES_FILE = new BasicConfigKey<String>(
            String, "monterey.venue.logging.properties", "Local logging.properties file to copy to the venue")

    private MachineProvisioningLocation provisioningLocation
    private SshMachineLocation machine
    private KarafVenueSshDriver driver

    public KarafVenue(Map flags=[:], Entity owner=null) {
        super([brokerType: "activemq", jmsAdminProperties: [:], jmxConnectorUrl: "service:jmx:rmi:///jndi/rmi://localhost:1099/karaf-root"] << flags, owner)
    }

    public void start(Collection<? extends Location> locs) {
        Location loc = Iterables.getOnlyElement(locs)
        if (loc instanceof MachineProvisioningLocation) {
            provisioningLocation = (MachineProvisioningLocation) loc
            machine = (SshMachineLocation) provisioningLocation.obtain([:])
        } else {
            machine = (SshMachineLocation) loc
        }
        setLocation(loc)
        driver = new KarafVenueSshDriver(this, machine)
        driver.start()
        setAttribute(JMX_SERVICE_URL, driver.jmxServiceUrl)
        connect()
    }

    public void stop() {
        try {
            super.stop()
        } finally {
            driver?.stop()
            if (provisioningLocation != null && machine != null) provisioningLocation.release(machine)
        }
    }
}
