// Stand-in for the management plane's JavaSoftwareProcessSshDriver: only the members this project calls.
package brooklyn.entity.java

import brooklyn.entity.basic.EntityLocal
import brooklyn.entity.basic.SoftwareProcess
import brooklyn.entity.basic.SoftwareProcessDriver
import brooklyn.location.basic.SshMachineLocation

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Installs, customizes and launches a Java process on a machine over SSH, in that order. This
 * stand-in runs no script on any machine: each script is only logged.
 */
public abstract class JavaSoftwareProcessSshDriver implements SoftwareProcessDriver {
    private static final Logger LOG = LoggerFactory.getLogger(JavaSoftwareProcessSshDriver.class)

    public static final String INSTALLING = "installing"
    public static final String CUSTOMIZING = "customizing"
    public static final String LAUNCHING = "launching"
    public static final String STOPPING = "stopping"

    final EntityLocal entity
    final SshMachineLocation machine

    public JavaSoftwareProcessSshDriver(EntityLocal entity, SshMachineLocation machine) {
        this.entity = entity
        this.machine = machine
    }

    public String getVersion() {
        return entity.getConfig(SoftwareProcess.SUGGESTED_VERSION)
    }

    public String getInstallDir() {
        return entity.getConfig(SoftwareProcess.SUGGESTED_INSTALL_DIR) ?: "/tmp/brooklyn/installs/"+entity.getClass().simpleName+"_"+version
    }

    public String getRunDir() {
        return entity.getConfig(SoftwareProcess.SUGGESTED_RUN_DIR) ?: "/tmp/brooklyn/apps/"+entity.id
    }

    /** The -D properties the process is launched with. */
    protected Map getCustomJavaSystemProperties() {
        return [:]
    }

    public ScriptHelper newScript(String phase) {
        return new ScriptHelper(phase)
    }

    public abstract void install()

    public abstract void customize()

    public abstract void launch()

    public void start() {
        install()
        customize()
        launch()
    }

    /** A script of one phase: lines are appended to its body, then it is executed on the machine. */
    public class ScriptHelper {
        final String phase
        final Body body = new Body(this)
        boolean failOnNonZero

        ScriptHelper(String phase) {
            this.phase = phase
        }

        public ScriptHelper failOnNonZeroResultCode() {
            failOnNonZero = true
            return this
        }

        public int execute() {
            LOG.info("Not running {} script on {} (stand-in): {}", phase, machine, body.lines)
            return 0
        }
    }

    /** The lines of a script; appending returns the script, so calls chain on to execute. */
    public static class Body {
        final ScriptHelper script
        final List<String> lines = []

        Body(ScriptHelper script) {
            this.script = script
        }

        public ScriptHelper append(Object... lines) {
            lines.each { this.lines.add(it.toString()) }
            return script
        }
    }
}
