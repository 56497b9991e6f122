// Stand-in for the management plane's JmxNotificationAdapter: only the members this project calls.
package brooklyn.event.adapter

import javax.management.Notification
import javax.management.NotificationListener

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Forwards the MBean's notifications of one type to a listener while the adapter is active. */
public class JmxNotificationAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(JmxNotificationAdapter.class)

    final JmxObjectNameAdapter objectNameAdapter
    final String notificationType
    private NotificationListener listener
    private NotificationListener registered

    JmxNotificationAdapter(JmxObjectNameAdapter objectNameAdapter, String notificationType) {
        this.objectNameAdapter = objectNameAdapter
        this.notificationType = notificationType
    }

    public synchronized void subscribe(NotificationListener listener) {
        this.listener = listener
        JmxHelper helper = objectNameAdapter.adapter.getHelper()
        if (helper != null && helper.isConnected()) activate()
    }

    synchronized void activate() {
        if (listener == null || registered != null) return
        final NotificationListener target = listener
        final String type = notificationType
        registered = new NotificationListener() {
            public void handleNotification(Notification notif, Object handback) {
                if (type == null || type.equals(notif.getType())) target.handleNotification(notif, handback)
            }
        }
        objectNameAdapter.adapter.getHelper().addNotificationListener(objectNameAdapter.objectName, registered)
    }

    synchronized void deactivate() {
        if (registered == null) return
        try {
            objectNameAdapter.adapter.getHelper().removeNotificationListener(objectNameAdapter.objectName, registered)
        } catch (Exception e) {
            LOG.debug("Cannot remove listener from {}: {}", objectNameAdapter.objectName, e.toString())
        }
        registered = null
    }
}
