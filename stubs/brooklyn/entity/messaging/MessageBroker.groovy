// Stand-in for the management plane's MessageBroker: only the members this project calls.
package brooklyn.entity.messaging

import brooklyn.entity.Entity
import brooklyn.event.basic.BasicAttributeSensor

/** A message broker entity; once started it publishes the URL clients connect with. */
public interface MessageBroker extends Entity {
    public static final BasicAttributeSensor<String> BROKER_URL = new BasicAttributeSensor<String>(
            String.class, "broker.url", "Broker Connection URL")
}
