// Stand-in for the management plane's legacy JavaApp: only the members this project calls.
package brooklyn.entity.basic.legacy

import brooklyn.entity.Entity
import brooklyn.entity.basic.SoftwareProcess
import brooklyn.entity.basic.lifecycle.legacy.SshBasedAppSetup
import brooklyn.event.basic.PortAttributeSensorAndConfigKey
import brooklyn.location.basic.SshMachineLocation
import brooklyn.util.flags.SetFromFlag

/** A Java process set up over SSH by the SshBasedAppSetup that newDriver returns. */
public abstract class JavaApp extends SoftwareProcess {
    @SetFromFlag("jmxPort")
    public static final PortAttributeSensorAndConfigKey JMX_PORT = new PortAttributeSensorAndConfigKey("jmx.port", "JMX port", 32199)

    public JavaApp(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    @Override
    public SshBasedAppSetup newDriver(SshMachineLocation machine) {
        return null
    }
}
