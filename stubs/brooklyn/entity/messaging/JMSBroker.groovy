// Stand-in for the management plane's JMSBroker: only the members this project calls.
package brooklyn.entity.messaging

import brooklyn.entity.Entity
import brooklyn.entity.basic.legacy.JavaApp

/** A JMS broker process; subclasses say which URL it serves once started. */
public abstract class JMSBroker extends JavaApp implements MessageBroker {

    public JMSBroker(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }
}
