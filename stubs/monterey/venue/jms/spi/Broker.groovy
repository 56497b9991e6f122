// Stand-in for the messaging runtime's Broker: only the members this project calls.
package monterey.venue.jms.spi

import monterey.venue.management.BrokerId

/** A message broker run in this process. */
interface Broker {
    String getUrl()

    BrokerId getId()

    void start()

    void shutdown()

    /** Makes brokers and admins of one kind, and remembers the brokers it made. */
    static interface BrokerFactory {
        Broker newBroker()

        JmsAdmin newEmptyJmsAdmin()

        JmsAdmin newJmsAdmin(BrokerId brokerId)

        /** The brokers made so far, in creation order. */
        Map<BrokerId, Broker> getBrokers()

        void shutdownAll()
    }
}
