// Stand-in for the messaging runtime's VenueNotificationListenerToVenueOutboundListener: only the members this project calls.
package monterey.venue.management.jmx

import javax.management.Notification
import javax.management.NotificationListener

import monterey.venue.management.BasicActorRef
import monterey.venue.management.VenueOutboundListener

/** Turns a venue MBean's actor-status notifications into outbound-listener callbacks; other notifications are ignored. */
class VenueNotificationListenerToVenueOutboundListener implements NotificationListener {
    private final VenueOutboundListener listener

    VenueNotificationListenerToVenueOutboundListener(VenueOutboundListener listener) {
        this.listener = listener
    }

    void handleNotification(Notification notification, Object handback) {
        if (VenueControllerMBean.ACTOR_STATUS_TYPE.equals(notification.getType())) {
            String[] data = (String[]) notification.getUserData()
            listener.onActorStatusChanged(new BasicActorRef(data[0]), data[1])
        }
    }
}
