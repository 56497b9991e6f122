/*
 * Serves an MBean server over JMX/RMI on localhost. The no-argument constructor serves a fresh
 * embedded MBean server; newPlatformInstance() serves the JVM's platform MBean server. Each
 * instance creates its own RMI registry on a free port and a connector server bound under
 * "jmxrmi" in it; shutdown() stops the connector and unexports the registry.
 */
package monterey.brooklyn.util

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import java.rmi.registry.Registry
import java.rmi.server.UnicastRemoteObject

import javax.management.MBeanServer
import javax.management.MBeanServerFactory
import javax.management.remote.JMXConnectorServer
import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL

public class JmxService {

    private final MBeanServer mbeanServer
    private final Registry registry
    private final JMXConnectorServer connectorServer
    private final String jmxServiceUrl

    public static JmxService newPlatformInstance() {
        return new JmxService(ManagementFactory.getPlatformMBeanServer())
    }

    public JmxService() {
        this(MBeanServerFactory.newMBeanServer())
    }

    public JmxService(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer
        int port = findFreePort()
        registry = LocateRegistry.createRegistry(port)
        jmxServiceUrl = "service:jmx:rmi:///jndi/rmi://localhost:${port}/jmxrmi"
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrl), null, mbeanServer)
        connectorServer.start()
    }

    public String getJmxServiceUrl() {
        return jmxServiceUrl
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer
    }

    public void shutdown() {
        try {
            connectorServer.stop()
        } finally {
            UnicastRemoteObject.unexportObject(registry, true)
        }
    }

    private static int findFreePort() {
        ServerSocket socket = new ServerSocket(0)
        try {
            return socket.getLocalPort()
        } finally {
            socket.close()
        }
    }
}
