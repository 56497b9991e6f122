// Stand-in for the messaging runtime's VenueMetrics: only the members this project calls.
package monterey.venue.management.metrics

import javax.management.openmbean.CompositeData
import javax.management.openmbean.CompositeDataSupport
import javax.management.openmbean.CompositeType
import javax.management.openmbean.OpenDataException
import javax.management.openmbean.OpenType
import javax.management.openmbean.SimpleType

/** Venue-wide counters: live actors, and messages delivered to / sent by its actors since the venue started. */
class VenueMetrics {
    private static final String[] ITEMS = ["numActors", "totalMessagesReceived", "totalMessagesSent"] as String[]
    public static final CompositeType COMPOSITE_TYPE = new CompositeType("VenueMetrics", "Venue metrics",
            ITEMS, ITEMS, [SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG] as OpenType[])

    final int numActors
    final long totalMessagesReceived
    final long totalMessagesSent

    VenueMetrics(int numActors, long totalMessagesReceived, long totalMessagesSent) {
        this.numActors = numActors
        this.totalMessagesReceived = totalMessagesReceived
        this.totalMessagesSent = totalMessagesSent
    }

    CompositeData toJmxCompositeData() throws OpenDataException {
        return new CompositeDataSupport(COMPOSITE_TYPE, ITEMS, [numActors, totalMessagesReceived, totalMessagesSent] as Object[])
    }

    static VenueMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        return new VenueMetrics((Integer) data.get("numActors"), (Long) data.get("totalMessagesReceived"), (Long) data.get("totalMessagesSent"))
    }
}
