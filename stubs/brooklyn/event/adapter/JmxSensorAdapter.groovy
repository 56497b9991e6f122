// Stand-in for the management plane's JmxSensorAdapter: only the members this project calls.
package brooklyn.event.adapter

import groovy.time.BaseDuration
import groovy.time.TimeDuration

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import javax.management.ObjectName

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Connects to the entity's JMX_SERVICE_URL when activated, then every period polls the subscribed
 * MBean attributes into sensors and runs the reachability polls; subscribed notifications are
 * forwarded as they arrive.
 */
public class JmxSensorAdapter extends AbstractSensorAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(JmxSensorAdapter.class)

    public static final long JMX_CONNECTION_TIMEOUT_MS = 120*1000L

    static {
        addTimeUnitMultiply()
    }

    private static boolean timeUnitMultiplyAdded

    /** Lets Groovy callers write a period as {@code 500*TimeUnit.MILLISECONDS} (a TimeDuration). */
    static synchronized void addTimeUnitMultiply() {
        if (timeUnitMultiplyAdded) return
        timeUnitMultiplyAdded = true
        [Integer, Long].each { Class c ->
            c.metaClass.multiply = { TimeUnit unit -> new TimeDuration(0, 0, 0, (int) unit.toMillis(((Number) delegate).longValue())) }
        }
    }

    final long periodMillis
    private final List<JmxObjectNameAdapter> objectNameAdapters = new CopyOnWriteArrayList<JmxObjectNameAdapter>()
    private JmxHelper helper
    private ScheduledExecutorService executor

    public JmxSensorAdapter(Map flags = [:]) {
        periodMillis = toMillis(flags.period, 500L)
    }

    static long toMillis(Object period, long defaultMillis) {
        if (period == null) return defaultMillis
        if (period instanceof BaseDuration) return ((BaseDuration) period).toMilliseconds()
        if (period instanceof Number) return ((Number) period).longValue()
        throw new IllegalArgumentException("Unsupported period "+period)
    }

    public JmxObjectNameAdapter objectName(String name) {
        return objectName(new ObjectName(name))
    }

    public JmxObjectNameAdapter objectName(ObjectName name) {
        JmxObjectNameAdapter result = new JmxObjectNameAdapter(this, name)
        objectNameAdapters.add(result)
        return result
    }

    public String getConnectionUrl() {
        return helper != null ? helper.getUrl() : entity?.getAttribute(brooklyn.entity.basic.Attributes.JMX_SERVICE_URL)
    }

    JmxHelper getHelper() {
        return helper
    }

    @Override
    public synchronized void activate() {
        if (executor != null) return
        helper = new JmxHelper(entity)
        helper.connect(JMX_CONNECTION_TIMEOUT_MS)
        for (JmxObjectNameAdapter a : objectNameAdapters) a.activate()
        executor = Executors.newSingleThreadScheduledExecutor({ Runnable r ->
                Thread t = new Thread(r, "jmx-poller-"+entity?.getId())
                t.setDaemon(true)
                t
            } as ThreadFactory)
        executor.scheduleWithFixedDelay({ poll() } as Runnable, 0, periodMillis, TimeUnit.MILLISECONDS)
    }

    private void poll() {
        try {
            for (JmxObjectNameAdapter a : objectNameAdapters) a.poll()
        } catch (Throwable t) {
            LOG.warn("JMX poll failed for "+entity, t)
        }
    }

    @Override
    public synchronized void deactivate() {
        if (executor != null) {
            executor.shutdownNow()
            executor = null
        }
        if (helper != null) {
            for (JmxObjectNameAdapter a : objectNameAdapters) a.deactivate()
            helper.disconnect()
        }
    }
}
