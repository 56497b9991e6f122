/*
 * Installs, configures and launches a Karaf container on a machine over SSH: the tarball is
 * unpacked into the install directory, copied to the run directory, and bin/start is run with the
 * JMX ports and Java system properties from the entity's config.
 */
package monterey.brooklyn.karaf

import brooklyn.entity.basic.EntityLocal
import brooklyn.entity.java.JavaSoftwareProcessSshDriver
import brooklyn.entity.osgi.karaf.KarafDriver
import brooklyn.location.basic.SshMachineLocation

/**
 * Brooklyn SSH driver for the Karaf container: the version and ports come from the entity's
 * config, customize writes the obtained ports back as attributes, and launch and getJmxServiceUrl
 * then read them through getJmxPort and getRmiPort.
 */
public class KarafSshDriver extends JavaSoftwareProcessSshDriver implements KarafDriver {

    public KarafSshDriver(KarafContainer entity, SshMachineLocation machine) {
        super((EntityLocal) entity, machine)
    }

    @Override
    public String getVersion() {
        // Config default is "4.0.0-M4"; it names both the download URL and the unpacked directory.
        return entity.getConfig(KarafContainer.SUGGESTED_VERSION)
    }

    protected String getUntarredDirName() {
        // Example: version 4.0.0-M4 gives apache-karaf-4.0.0-M4, the top directory of the tarball.
        return "apache-karaf-${version}"
    }

    public int getJmxPort() {
        // Before customize sets the attribute, falls back to the configured value (1099 by
        // default).
        return entity.getAttribute(KarafContainer.JMX_PORT) ?: entity.getConfig(KarafContainer.JMX_PORT.configKey)
    }

    public int getRmiPort() {
        return entity.getAttribute(KarafContainer.RMI_PORT) ?: entity.getConfig(KarafContainer.RMI_PORT.configKey)
    }

    /** The URL of the container's JMX connector. */
    public String getJmxServiceUrl() {
        String host = machine.address.hostName
        return "service:jmx:rmi://${host}:${rmiPort}/jndi/rmi://${host}:${jmxPort}/karaf-root"
    }

    @Override
    public void install() {
        String url = "https://archive.apache.org/dist/karaf/${version}/apache-karaf-${version}.tar.gz"
        // A failed download or unpack fails the install step, because non-zero exit codes are
        // checked.
        newScript(INSTALLING)
            .failOnNonZeroResultCode()
            .body.append("curl -L \"${url}\" -o apache-karaf-${version}.tar.gz", "tar xzfv apache-karaf-${version}.tar.gz")
            .execute()
    }

    @Override
    public void customize() {
        // The obtained ports are stored before the script runs, because the script reads jmxPort
        // and rmiPort.
        entity.setAttribute(KarafContainer.JMX_PORT, machine.obtainPort(entity.getConfig(KarafContainer.JMX_PORT)))
        entity.setAttribute(KarafContainer.RMI_PORT, machine.obtainPort(entity.getConfig(KarafContainer.RMI_PORT)))
        // sed rewrites the registry and server port lines in the copied management config.
        newScript(CUSTOMIZING)
            .failOnNonZeroResultCode()
            .body.append("mkdir -p ${runDir}", "cp -R ${installDir}/${untarredDirName}/* ${runDir}",
                "sed -i 's/rmiRegistryPort *=.*/rmiRegistryPort = ${jmxPort}/; s/rmiServerPort *=.*/rmiServerPort = ${rmiPort}/' ${runDir}/etc/org.apache.karaf.management.cfg")
            .execute()
    }

    /** The container's Java system properties: the entity's JAVA_SYSPROPS. */
    @Override
    protected Map getCustomJavaSystemProperties() {
        // Copied into a new map so the config value itself is not changed.
        return [:] << (entity.getConfig(KarafContainer.JAVA_SYSPROPS) ?: [:])
    }

    @Override
    public void launch() {
        // Each entry becomes -Dkey=value; values are inserted unquoted.
        String opts = customJavaSystemProperties.collect { k, v -> "-D${k}=${v}" }.join(" ")
        List<String> env = (entity.getConfig(KarafContainer.SHELL_ENVIRONMENT) ?: [:]).collect { k, v -> "export ${k}=\"${v}\"".toString() }
        // The exports come first so bin/start inherits them; nohup and & leave the container
        // running after the script ends.
        newScript(LAUNCHING)
            .failOnNonZeroResultCode()
            .body.append(env as Object[])
            .body.append("cd ${runDir}", "JAVA_OPTS=\"${opts}\" nohup bin/start > /dev/null 2>&1 &")
            .execute()
    }

    public void stop() {
        // Unlike the other scripts, this one does not check the exit code.
        newScript(STOPPING).body.append("cd ${runDir}", "bin/stop").execute()
    }
}
