// Stand-in for the messaging runtime's ActiveMqBroker: only the members this project calls.
package monterey.venue.jms.activemq

import monterey.venue.jms.spi.Broker
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.BrokerId

import org.apache.activemq.broker.BrokerService

/** An embedded, non-persistent ActiveMQ broker with one OpenWire connector on localhost. */
class ActiveMqBroker implements Broker {
    final int port
    private BrokerService service

    /** Listens on a free port. */
    ActiveMqBroker() {
        this(freePort())
    }

    ActiveMqBroker(int port) {
        this.port = port
    }

    String getUrl() {
        return "tcp://localhost:" + port
    }

    BrokerId getId() {
        return new BrokerId(getUrl())
    }

    synchronized void start() {
        service = new BrokerService()
        service.setBrokerName("monterey-broker-" + port)
        service.setPersistent(false)
        service.setUseJmx(false)
        service.setUseShutdownHook(false)
        service.addConnector("tcp://localhost:" + port)
        service.start()
        service.waitUntilStarted()
    }

    synchronized void shutdown() {
        if (service != null) {
            service.stop()
            service.waitUntilStopped()
            service = null
        }
    }

    protected static int freePort() {
        ServerSocket socket = new ServerSocket(0)
        try {
            return socket.getLocalPort()
        } finally {
            socket.close()
        }
    }

    static class ActiveMqBrokerFactory implements Broker.BrokerFactory {
        private final Map<BrokerId, Broker> brokers = Collections.synchronizedMap(new LinkedHashMap<BrokerId, Broker>())

        Broker newBroker() {
            Broker result = new ActiveMqBroker()
            brokers.put(result.getId(), result)
            return result
        }

        JmsAdmin newEmptyJmsAdmin() {
            return new ActiveMqAdmin()
        }

        JmsAdmin newJmsAdmin(BrokerId brokerId) {
            JmsAdmin result = new ActiveMqAdmin()
            result.addBroker(brokerId)
            return result
        }

        Map<BrokerId, Broker> getBrokers() {
            synchronized (brokers) {
                return new LinkedHashMap<BrokerId, Broker>(brokers)
            }
        }

        void shutdownAll() {
            for (Broker broker : getBrokers().values()) {
                broker.shutdown()
            }
            brokers.clear()
        }
    }
}
