/*
 * Builds JMX ObjectNames for venue and actor MBeans from their ids, removing hyphens first; a
 * MalformedObjectNameException is rethrown unchecked through Exceptions.propagate.
 */
package monterey.brooklyn;

import brooklyn.util.exceptions.Exceptions;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class Venues {

    public static ObjectName getVenueMBeanName(String venueId) {
        try {
            // For example, the id "a-b-c" gives "monterey:type=Venue,id=abc"; a null id throws
            // NullPointerException.
            String name = String.format("monterey:type=Venue,id=%s", venueId.replaceAll("-", ""));
            return ObjectName.getInstance(name);
        } catch (MalformedObjectNameException e) {
            throw Exceptions.propagate(e);
        }
    }

    public static ObjectName getActorMBeanName(String venueId, String actorId) {
        try {
            // The venue id is also included, so actors with the same id in different venues get
            // different names.
            String name = String.format("monterey:type=Actor,venue=%s,id=%s", venueId.replaceAll("-", ""), actorId.replaceAll("-", ""));
            return ObjectName.getInstance(name);
        } catch (MalformedObjectNameException e) {
            throw Exceptions.propagate(e);
        }
    }
}
