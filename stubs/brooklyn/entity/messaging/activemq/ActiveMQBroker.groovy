// Stand-in for the management plane's ActiveMQBroker: only the members this project calls.
package brooklyn.entity.messaging.activemq

import brooklyn.entity.Entity
import brooklyn.entity.messaging.JMSBroker
import brooklyn.event.basic.PortAttributeSensorAndConfigKey
import brooklyn.util.flags.SetFromFlag

/**
 * An ActiveMQ broker. This stand-in installs and runs nothing: once started it takes its OpenWire
 * port on the machine and publishes it and the tcp URL on it as BROKER_URL.
 */
public class ActiveMQBroker extends JMSBroker {

    @SetFromFlag("openWirePort")
    public static final PortAttributeSensorAndConfigKey OPEN_WIRE_PORT = new PortAttributeSensorAndConfigKey(
            "openwire.port", "OpenWire port", 61616)

    public ActiveMQBroker(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    @Override
    protected void connectSensors() {
        int port = getMachine().obtainPort(getConfig(OPEN_WIRE_PORT))
        setAttribute(OPEN_WIRE_PORT, port)
        setAttribute(BROKER_URL, "tcp://"+getMachine().getAddress().getHostName()+":"+port)
    }
}
