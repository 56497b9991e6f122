// Stand-in for the management plane's legacy JavaApp: only the members this project calls.
package brooklyn.entity.basic.legacy

import brooklyn.entity.Entity
import brooklyn.entity.basic.SoftwareProcess
import brooklyn.entity.basic.lifecycle.legacy.SshBasedAppSetup
import brooklyn.location.basic.SshMachineLocation

/** A Java process set up over SSH by the SshBasedAppSetup that newDriver returns. */
public abstract class JavaApp extends SoftwareProcess {

    public JavaApp(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    @Override
    public SshBasedAppSetup newDriver(SshMachineLocation machine) {
        return null
    }
}
