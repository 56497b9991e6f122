// Stand-in for the management plane's JmxAttributeAdapter: only the members this project calls.
package brooklyn.event.adapter

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import brooklyn.event.AttributeSensor

/** Polls one MBean attribute into a sensor of the entity. */
public class JmxAttributeAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(JmxAttributeAdapter.class)

    final JmxObjectNameAdapter objectNameAdapter
    final String attributeName
    private AttributeSensor sensor

    JmxAttributeAdapter(JmxObjectNameAdapter objectNameAdapter, String attributeName) {
        this.objectNameAdapter = objectNameAdapter
        this.attributeName = attributeName
    }

    public void subscribe(AttributeSensor sensor) {
        this.sensor = sensor
    }

    void poll() {
        if (sensor == null) return
        JmxSensorAdapter adapter = objectNameAdapter.adapter
        Object value
        try {
            value = adapter.getHelper().getAttribute(objectNameAdapter.objectName, attributeName)
        } catch (Exception e) {
            LOG.debug("Cannot read {} of {}: {}", attributeName, objectNameAdapter.objectName, e.toString())
            return
        }
        // arrays (e.g. String[]) become lists, to suit the Collection-typed sensors
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value)
        adapter.entity.setAttribute(sensor, value)
    }
}
