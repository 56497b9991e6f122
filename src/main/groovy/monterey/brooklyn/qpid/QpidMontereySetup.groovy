/*
 * Prepares a Monterey variant of a Qpid broker on an SSH machine. newInstance resolves the version
 * and install and run directories from entity config, falling back to defaults, claims JMX, RMI
 * and AMQP ports, and records the log path on the entity. The install script fetches and unpacks
 * the release, and the config script copies it into the run directory.
 */
package monterey.brooklyn.qpid

import brooklyn.entity.basic.Attributes
import brooklyn.entity.messaging.qpid.QpidBroker
import brooklyn.entity.messaging.qpid.QpidSetup
import brooklyn.location.basic.SshMachineLocation

public class QpidMontereySetup extends QpidSetup {
    public static final String DEFAULT_VERSION = "0.14"
    public static final String DEFAULT_INSTALL_DIR = "${DEFAULT_INSTALL_BASEDIR}/qpid-monterey"

    QpidMontereySetup(QpidMontereyBroker entity, SshMachineLocation machine) {
        super(entity, machine)
    }

    public static QpidMontereySetup newInstance(QpidBroker entity, SshMachineLocation machine) {
        String suggestedVersion = entity.getConfig(QpidBroker.SUGGESTED_VERSION)
        String suggestedInstallDir = entity.getConfig(QpidBroker.SUGGESTED_INSTALL_DIR)
        String suggestedRunDir = entity.getConfig(QpidBroker.SUGGESTED_RUN_DIR)
        Integer suggestedJmxPort = entity.getConfig(QpidBroker.JMX_PORT.configKey)
        Integer suggestedAmqpPort = entity.getConfig(QpidBroker.AMQP_PORT.configKey)

        String version = suggestedVersion
        if (!version) version = DEFAULT_VERSION

        String installDir = suggestedInstallDir
        // With no suggested version or directory, this gives DEFAULT_INSTALL_DIR followed by
        // "/0.14/qpid-broker-0.14".
        if (!installDir) installDir = "${DEFAULT_INSTALL_DIR}/${version}/qpid-broker-${version}"

        String runDir = suggestedRunDir
        if (!runDir) runDir = "${BROOKLYN_HOME_DIR}/${entity.application.id}/qpid-monterey-${entity.id}"

        String logFileLocation = "${runDir}/log/qpid.log"

        int jmxPort = machine.obtainPort(toDesiredPortRange(suggestedJmxPort))
        // The RMI request is based on the JMX port actually obtained, 100 above it, so JMX must be
        // claimed first.
        int rmiPort = machine.obtainPort(toDesiredPortRange(jmxPort+100))
        int amqpPort = machine.obtainPort(toDesiredPortRange(suggestedAmqpPort))

        QpidMontereySetup result = new QpidMontereySetup(entity, machine)
        result.rmiPort = rmiPort
        result.jmxPort = jmxPort
        result.amqpPort = amqpPort
        result.version = version
        result.installDir = installDir
        result.runDir = runDir
        // The log path is published as an entity attribute.
        entity.setAttribute(Attributes.LOG_FILE_LOCATION, logFileLocation)
        
        return result
    }

    @Override
    List<String> getInstallScript() {
        String url = "http://downloads.example/download/qpid/qpid-monterey-broker-${version}.tgz"
        makeInstallScript([
                "wget ${url}",
                "tar xzvf qpid-monterey-broker-${version}.tgz",
        ])
    }

    @Override
    List<String> getConfigScript() {
        // Copies the unpacked bin, etc, lib and plugins folders into the per-entity run directory.
        [
                "mkdir -p ${runDir}",
                "cd ${runDir}",
                "cp -R ${installDir}/{bin,etc,lib,plugins} .",
        ]
    }

    @Override
    protected Map getJmxJavaSystemProperties() {
        // Sets the RMI host name to the machine's address.
        ["java.rmi.server.hostname": machine.address.hostAddress]
    }
}
