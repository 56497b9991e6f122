// Stand-in for the messaging runtime's QpidAdmin: only the members this project calls.
package monterey.venue.jms.qpid

import monterey.venue.jms.activemq.ActiveMqAdmin

/**
 * JMS admin for brokers given by AMQP (Qpid-style) URLs. No Qpid broker runs here: each URL is
 * reached at the tcp host and port of its brokerlist, where a QpidBroker (embedded ActiveMQ) listens.
 */
class QpidAdmin extends ActiveMqAdmin {
    QpidAdmin(Map<String, ?> properties = [:]) {
        super(properties)
    }
}
