/*
 * Runs a broker made by a supplied factory as a startable entity: start creates and starts it,
 * then publishes its URL and marks the service up; stop shuts it down.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.trait.Startable
import brooklyn.location.Location
import monterey.venue.jms.spi.Broker
import monterey.venue.jms.spi.Broker.BrokerFactory
import com.google.common.base.Preconditions

class InmemoryBroker extends AbstractEntity implements MessageBroker, Startable {
    private final BrokerFactory brokerFactory
    private Broker broker

    InmemoryBroker(Map properties=[:], Entity owner=null) {
        super(properties, owner)
        // Fails at construction with NullPointerException when no brokerFactory is given.
        brokerFactory = Preconditions.checkNotNull(properties.brokerFactory, "brokerFactory")
    }

    @Override
    void start(Collection<? extends Location> locs) {
        // Each start makes a new broker; the locations are ignored.
        broker = brokerFactory.newBroker()
        broker.start()
        setAttribute(BROKER_URL, broker.getUrl())
        setAttribute(SERVICE_UP, true)
    }

    @Override
    void stop() {
        // Stop before any start does nothing.
        if (broker != null) broker.shutdown()
    }

    @Override
    void restart() {
        throw new UnsupportedOperationException()
    }
}
