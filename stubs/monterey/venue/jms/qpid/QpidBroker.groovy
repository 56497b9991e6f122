// Stand-in for the messaging runtime's QpidBroker: only the members this project calls.
package monterey.venue.jms.qpid

import monterey.venue.jms.activemq.ActiveMqBroker

/** Embedded ActiveMQ broker on the given port, announced by an AMQP-style URL that QpidAdmin understands. */
class QpidBroker extends ActiveMqBroker {
    QpidBroker(int port) {
        super(port)
    }

    String getUrl() {
        return String.format("amqp://guest:guest@/localhost?brokerlist='tcp://localhost:%d'", port)
    }
}
