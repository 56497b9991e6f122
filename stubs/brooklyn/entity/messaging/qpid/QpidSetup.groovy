// Stand-in for the management plane's QpidSetup: only the members this project calls.
package brooklyn.entity.messaging.qpid

import brooklyn.entity.basic.lifecycle.legacy.SshBasedAppSetup
import brooklyn.location.basic.SshMachineLocation

/** The SSH setup of a Qpid broker: version, directories and the ports it takes on the machine. */
public class QpidSetup extends SshBasedAppSetup {
    public static final String DEFAULT_VERSION = "0.14"
    public static final String DEFAULT_INSTALL_DIR = DEFAULT_INSTALL_BASEDIR+"/qpid"

    int rmiPort
    int jmxPort
    int amqpPort

    public QpidSetup(QpidBroker entity, SshMachineLocation machine) {
        super(entity, machine)
    }

    public static QpidSetup newInstance(QpidBroker entity, SshMachineLocation machine) {
        QpidSetup result = new QpidSetup(entity, machine)
        result.version = entity.getConfig(QpidBroker.SUGGESTED_VERSION) ?: DEFAULT_VERSION
        result.installDir = entity.getConfig(QpidBroker.SUGGESTED_INSTALL_DIR) ?: "${DEFAULT_INSTALL_DIR}/${result.version}/qpid-broker-${result.version}".toString()
        result.runDir = entity.getConfig(QpidBroker.SUGGESTED_RUN_DIR) ?: "${BROOKLYN_HOME_DIR}/${entity.id}/qpid-${entity.id}".toString()
        result.jmxPort = machine.obtainPort(entity.getConfig(QpidBroker.JMX_PORT))
        result.rmiPort = machine.obtainPort(toDesiredPortRange(result.jmxPort+100))
        result.amqpPort = machine.obtainPort(entity.getConfig(QpidBroker.AMQP_PORT))
        return result
    }
}
