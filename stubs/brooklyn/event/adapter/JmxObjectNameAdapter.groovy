// Stand-in for the management plane's JmxObjectNameAdapter: only the members this project calls.
package brooklyn.event.adapter

import java.util.concurrent.CopyOnWriteArrayList

import javax.management.ObjectName

/** The subscriptions a JmxSensorAdapter holds for one MBean. */
public class JmxObjectNameAdapter {
    final JmxSensorAdapter adapter
    final ObjectName objectName
    private final List<JmxAttributeAdapter> attributeAdapters = new CopyOnWriteArrayList<JmxAttributeAdapter>()
    private final List<JmxNotificationAdapter> notificationAdapters = new CopyOnWriteArrayList<JmxNotificationAdapter>()
    private final List<JmxReachableAdapter> reachableAdapters = new CopyOnWriteArrayList<JmxReachableAdapter>()

    JmxObjectNameAdapter(JmxSensorAdapter adapter, ObjectName objectName) {
        this.adapter = adapter
        this.objectName = objectName
    }

    public JmxAttributeAdapter attribute(String attributeName) {
        JmxAttributeAdapter result = new JmxAttributeAdapter(this, attributeName)
        attributeAdapters.add(result)
        return result
    }

    public JmxNotificationAdapter notification(String notificationType) {
        JmxNotificationAdapter result = new JmxNotificationAdapter(this, notificationType)
        notificationAdapters.add(result)
        return result
    }

    public JmxReachableAdapter reachable() {
        JmxReachableAdapter result = new JmxReachableAdapter(this)
        reachableAdapters.add(result)
        return result
    }

    void activate() {
        for (JmxNotificationAdapter n : notificationAdapters) n.activate()
    }

    void deactivate() {
        for (JmxNotificationAdapter n : notificationAdapters) n.deactivate()
    }

    void poll() {
        for (JmxAttributeAdapter a : attributeAdapters) a.poll()
        for (JmxReachableAdapter r : reachableAdapters) r.poll()
    }
}
