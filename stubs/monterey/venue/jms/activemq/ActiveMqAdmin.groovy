// Stand-in for the messaging runtime's ActiveMqAdmin: only the members this project calls.
package monterey.venue.jms.activemq

import java.util.regex.Matcher

import javax.jms.Connection
import javax.jms.JMSException

import monterey.actor.ActorRef
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.BrokerId

import org.apache.activemq.ActiveMQConnection
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.command.ActiveMQQueue

/** JMS admin over ActiveMQ's OpenWire client. An AMQP-style URL is reached at the tcp address in its brokerlist. */
class ActiveMqAdmin extends JmsAdmin {

    ActiveMqAdmin(Map<String, ?> properties = [:]) {
        super(properties)
    }

    protected Connection connect(BrokerId brokerId) throws JMSException {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(toOpenWireUrl(brokerId.getId()))
        factory.setTrustAllPackages(true)
        Connection connection = factory.createConnection()
        connection.start()
        return connection
    }

    void closeActorComms(ActorRef actorRef) throws JMSException {
        ActiveMQQueue queue = new ActiveMQQueue(getNaming().queueName(actorRef))
        for (BrokerId brokerId : getBrokerIds()) {
            ((ActiveMQConnection) getConnection(brokerId)).destroyDestination(queue)
        }
    }

    /** For example amqp://guest:guest@/localhost?brokerlist='tcp://localhost:1234?tcp_nodelay='true'' gives tcp://localhost:1234. */
    static String toOpenWireUrl(String url) {
        if (!url.startsWith("amqp:")) return url
        Matcher m = (url =~ /brokerlist='(tcp:\/\/[^?']+)/)
        if (!m.find()) throw new IllegalArgumentException("No tcp address in broker URL " + url)
        return m.group(1)
    }
}
