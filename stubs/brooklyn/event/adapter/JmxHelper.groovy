// Stand-in for the management plane's JmxHelper: only the members this project calls.
package brooklyn.event.adapter

import javax.management.JMX
import javax.management.MBeanServerConnection
import javax.management.NotificationListener
import javax.management.ObjectName
import javax.management.Attribute
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import brooklyn.entity.Entity
import brooklyn.entity.basic.Attributes

/** A JMX client for the URL in an entity's JMX_SERVICE_URL attribute. */
public class JmxHelper {
    private static final Logger LOG = LoggerFactory.getLogger(JmxHelper.class)

    static {
        JmxSensorAdapter.addTimeUnitMultiply()
    }

    final String url
    private JMXConnector connector
    private MBeanServerConnection connection

    public JmxHelper(Entity entity) {
        this(entity.getAttribute(Attributes.JMX_SERVICE_URL))
    }

    public JmxHelper(String url) {
        this.url = url
    }

    public String getUrl() {
        return url
    }

    public boolean isConnected() {
        return connection != null
    }

    public MBeanServerConnection getConnection() {
        return connection
    }

    public void connect() {
        connect(JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS)
    }

    /** Retries until connected; throws the last failure once timeoutMs has passed. */
    public synchronized void connect(long timeoutMs) {
        if (connection != null) return
        if (url == null) throw new IllegalStateException("No JMX service URL to connect to")
        long end = System.currentTimeMillis() + timeoutMs
        while (true) {
            try {
                connector = JMXConnectorFactory.connect(new JMXServiceURL(url), [:])
                connection = connector.getMBeanServerConnection()
                return
            } catch (IOException e) {
                if (System.currentTimeMillis() >= end) throw new IllegalStateException("Cannot connect to JMX at "+url, e)
                LOG.debug("JMX connect to {} failed ({}); retrying", url, e.toString())
                Thread.sleep(250)
            }
        }
    }

    public synchronized void disconnect() {
        JMXConnector c = connector
        connector = null
        connection = null
        if (c != null) {
            try {
                c.close()
            } catch (Exception e) {
                LOG.debug("Error closing JMX connection to {}: {}", url, e.toString())
            }
        }
    }

    private MBeanServerConnection checkConnected() {
        MBeanServerConnection c = connection
        if (c == null) throw new IllegalStateException("Not connected to JMX at "+url)
        return c
    }

    private static ObjectName toObjectName(Object name) {
        return (name instanceof ObjectName) ? (ObjectName) name : new ObjectName(name.toString())
    }

    /** Polls until the MBean is registered; returns false if it still is not after timeoutMs. */
    public boolean checkMBeanExistsEventually(ObjectName name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (checkConnected().isRegistered(name)) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(50)
        }
    }

    public void assertMBeanExistsEventually(ObjectName name, long timeoutMs) {
        if (!checkMBeanExistsEventually(name, timeoutMs)) {
            throw new IllegalStateException("MBean "+name+" not found at "+url+" within "+timeoutMs+"ms")
        }
    }

    public <T> T getProxyObject(String name, Class<T> type) {
        return getProxyObject(toObjectName(name), type)
    }

    /** An MXBean or standard MBean proxy, as the interface declares. */
    public <T> T getProxyObject(ObjectName name, Class<T> type) {
        MBeanServerConnection c = checkConnected()
        return JMX.isMXBeanInterface(type) ? JMX.newMXBeanProxy(c, name, type) : JMX.newMBeanProxy(c, name, type)
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener) {
        checkConnected().addNotificationListener(name, listener, null, null)
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener) {
        checkConnected().removeNotificationListener(name, listener)
    }

    public Object getAttribute(ObjectName name, String attribute) {
        return checkConnected().getAttribute(name, attribute)
    }

    public void setAttribute(ObjectName name, String attribute, Object value) {
        checkConnected().setAttribute(name, new Attribute(attribute, value))
    }
}
