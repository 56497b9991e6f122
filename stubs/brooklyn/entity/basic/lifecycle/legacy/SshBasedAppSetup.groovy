// Stand-in for the management plane's legacy SshBasedAppSetup: only the members this project calls.
package brooklyn.entity.basic.lifecycle.legacy

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import brooklyn.entity.Entity
import brooklyn.entity.basic.SoftwareProcessDriver
import brooklyn.location.PortRange
import brooklyn.location.basic.PortRanges
import brooklyn.location.basic.SshMachineLocation

/**
 * How a process is installed, configured and run on a machine over SSH: subclasses give the
 * scripts and fill in version, directories and ports. This stand-in runs none of the scripts:
 * start() and stop() only log what they would do.
 */
public abstract class SshBasedAppSetup implements SoftwareProcessDriver {
    private static final Logger LOG = LoggerFactory.getLogger(SshBasedAppSetup.class)

    public static final String BROOKLYN_HOME_DIR = "/tmp/brooklyn-"+System.getProperty("user.name")
    public static final String DEFAULT_INSTALL_BASEDIR = BROOKLYN_HOME_DIR+"/installs"

    final Entity entity
    final SshMachineLocation machine
    String version
    String installDir
    String runDir

    public SshBasedAppSetup(Entity entity, SshMachineLocation machine) {
        this.entity = entity
        this.machine = machine
    }

    /** The port itself when one is given, otherwise any free port. */
    public static PortRange toDesiredPortRange(Integer port) {
        return port != null ? PortRanges.fromInteger(port) : PortRanges.fromString("1+")
    }

    /** The given commands, run in the parent of a freshly made installation directory. */
    public List<String> makeInstallScript(List<String> commands) {
        List<String> result = ["mkdir -p ${installDir}".toString(), "cd ${installDir}/..".toString()]
        for (Object c : commands) result.add(c.toString())
        return result
    }

    public List<String> getInstallScript() {
        return []
    }

    public List<String> getConfigScript() {
        return []
    }

    protected Map getJmxJavaSystemProperties() {
        return [:]
    }

    public void start() {
        LOG.info("Not installing {} on {} (stand-in): install script {}, config script {}", entity, machine, getInstallScript(), getConfigScript())
    }

    public void stop() {
        LOG.info("Not stopping {} on {} (stand-in)", entity, machine)
    }
}
