// Stand-in for the management plane's QpidBroker: only the members this project calls.
package brooklyn.entity.messaging.qpid

import brooklyn.entity.Entity
import brooklyn.entity.basic.lifecycle.legacy.SshBasedAppSetup
import brooklyn.entity.messaging.JMSBroker
import brooklyn.event.basic.PortAttributeSensorAndConfigKey
import brooklyn.location.basic.SshMachineLocation
import brooklyn.util.flags.SetFromFlag

/**
 * A Qpid broker. Its setup (from newDriver) takes the AMQP port on the machine; once started the
 * broker publishes AMQP_PORT and a Qpid connection URL on that port as BROKER_URL.
 */
public class QpidBroker extends JMSBroker {

    @SetFromFlag("amqpPort")
    public static final PortAttributeSensorAndConfigKey AMQP_PORT = new PortAttributeSensorAndConfigKey(
            "amqp.port", "AMQP port", 5672)

    public QpidBroker(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    @Override
    public SshBasedAppSetup newDriver(SshMachineLocation machine) {
        return QpidSetup.newInstance(this, machine)
    }

    @Override
    protected void connectSensors() {
        QpidSetup setup = (QpidSetup) getDriver()
        setAttribute(JMX_PORT, setup.jmxPort)
        setAttribute(AMQP_PORT, setup.amqpPort)
        String host = getMachine().getAddress().getHostName()
        setAttribute(BROKER_URL, String.format("amqp://guest:guest@/localhost?brokerlist='tcp://%s:%d?tcp_nodelay='true''&maxprefetch='1'", host, setup.amqpPort))
    }
}
