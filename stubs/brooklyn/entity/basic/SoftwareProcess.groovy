// Stand-in for the management plane's SoftwareProcess: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable
import brooklyn.event.basic.BasicConfigKey
import brooklyn.location.Location
import brooklyn.location.MachineProvisioningLocation
import brooklyn.location.basic.SshMachineLocation
import brooklyn.util.flags.SetFromFlag

import com.google.common.collect.Iterables

/**
 * A process on one machine: start takes a machine from the location (obtaining one from a
 * provisioning location), has the driver from newDriver start it, lets the subclass set its
 * sensors and marks the service up; stop reverses that and hands the machine back.
 */
public abstract class SoftwareProcess extends AbstractEntity implements Startable {

    @SetFromFlag("version")
    public static final BasicConfigKey<String> SUGGESTED_VERSION = new BasicConfigKey<String>(
            String.class, "install.version", "Suggested version")

    @SetFromFlag("installDir")
    public static final BasicConfigKey<String> SUGGESTED_INSTALL_DIR = new BasicConfigKey<String>(
            String.class, "install.dir", "Suggested installation directory")

    @SetFromFlag("runDir")
    public static final BasicConfigKey<String> SUGGESTED_RUN_DIR = new BasicConfigKey<String>(
            String.class, "run.dir", "Suggested working directory for the running process")

    private MachineProvisioningLocation provisioningLocation
    private SshMachineLocation machine
    private SoftwareProcessDriver driver

    public SoftwareProcess(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    public SshMachineLocation getMachine() {
        return machine
    }

    public SoftwareProcessDriver getDriver() {
        return driver
    }

    /** The driver for this process on the machine; null when the process needs none. */
    public SoftwareProcessDriver newDriver(SshMachineLocation machine) {
        return null
    }

    /** Sets the sensors that describe the started process; called after the driver has started. */
    protected void connectSensors() {
    }

    public void start(Collection<? extends Location> locations) {
        Location loc = Iterables.getOnlyElement(locations)
        if (loc instanceof MachineProvisioningLocation) {
            provisioningLocation = (MachineProvisioningLocation) loc
            machine = (SshMachineLocation) provisioningLocation.obtain([:])
        } else {
            machine = (SshMachineLocation) loc
        }
        getLocations().add(machine)
        driver = newDriver(machine)
        driver?.start()
        connectSensors()
        setAttribute(SERVICE_UP, true)
    }

    public void stop() {
        setAttribute(SERVICE_UP, false)
        driver?.stop()
        driver = null
        if (machine != null) {
            getLocations().remove(machine)
            if (provisioningLocation != null) provisioningLocation.release(machine)
        }
        machine = null
    }

    public void restart() {
        Location loc = provisioningLocation ?: machine
        stop()
        start([loc])
    }
}
