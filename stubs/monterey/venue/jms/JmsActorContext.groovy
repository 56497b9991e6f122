// Stand-in for the messaging runtime's JmsActorContext: only the members this project calls.
package monterey.venue.jms

import javax.jms.DeliveryMode
import javax.jms.Destination
import javax.jms.JMSException
import javax.jms.Message
import javax.jms.MessageListener
import javax.jms.MessageProducer
import javax.jms.ObjectMessage
import javax.jms.Session

import monterey.actor.ActorRef
import monterey.logging.Logger
import monterey.logging.LoggerFactory
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId

/**
 * One actor's JMS endpoints. The consumer listens on the actor's queue and its subscribed topics on
 * every broker the admin knows (one session each); the producer sends through the admin's primary
 * broker. Messages are ObjectMessages carrying the sender's id as a property.
 */
class JmsActorContext {
    private static final Logger LOG = new LoggerFactory().getLogger(JmsActorContext.class)
    static final String SENDER_PROPERTY = "montereySender"

    private final JmsAdmin admin
    private final ActorRef self
    private final JmsMessageListener listener
    private final Set<String> topics = new LinkedHashSet<String>()
    private final List<Session> consumerSessions = []
    private boolean consuming
    private Session producerSession
    private MessageProducer producer
    private BrokerId producerBroker

    JmsActorContext(JmsAdmin admin, ActorRef self, JmsMessageListener listener) {
        this.admin = admin
        this.self = self
        this.listener = listener
    }

    synchronized void startNewConsumer() throws JMSException {
        consuming = true
        for (BrokerId brokerId : admin.getBrokerIds()) {
            listen(brokerId, null)
            for (String topic : topics) listen(brokerId, topic)
        }
    }

    synchronized void stopConsumer() throws JMSException {
        for (Session session : consumerSessions) session.close()
        consumerSessions.clear()
        consuming = false
    }

    /** Adds a topic subscription; it takes effect at once if the consumer runs, else at its start. */
    synchronized void subscribe(String topic) throws JMSException {
        if (topics.add(topic) && consuming) {
            for (BrokerId brokerId : admin.getBrokerIds()) listen(brokerId, topic)
        }
    }

    synchronized Set<String> getTopics() {
        return new LinkedHashSet<String>(topics)
    }

    /** Opens the producer on the primary broker; this stand-in keeps a single producer whatever the count. */
    synchronized void startProducer(int count) throws JMSException {
        openProducer()
    }

    synchronized void stopProducer() throws JMSException {
        if (producerSession != null) producerSession.close()
        producerSession = null
        producer = null
        producerBroker = null
    }

    synchronized void sendTo(ActorRef target, Serializable data) throws JMSException {
        send(null, target, data)
    }

    synchronized void publish(String topic, Serializable data) throws JMSException {
        send(topic, null, data)
    }

    private void send(String topic, ActorRef target, Serializable data) throws JMSException {
        // Follows a change of primary broker.
        if (producer == null || producerBroker != admin.getPrimaryBroker()) {
            stopProducer()
            openProducer()
        }
        Destination destination = (topic != null) ?
                producerSession.createTopic(admin.getNaming().topicName(topic)) :
                producerSession.createQueue(admin.getNaming().queueName(target))
        ObjectMessage message = producerSession.createObjectMessage(data)
        message.setStringProperty(SENDER_PROPERTY, self.getId())
        producer.send(destination, message)
    }

    private void openProducer() throws JMSException {
        BrokerId brokerId = admin.getPrimaryBroker()
        if (brokerId == null) throw new JMSException("No broker known to send from actor " + self)
        producerSession = admin.getConnection(brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE)
        producer = producerSession.createProducer(null)
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT)
        producerBroker = brokerId
    }

    /** topic null means the actor's own queue. */
    private void listen(BrokerId brokerId, String topic) throws JMSException {
        Session session = admin.getConnection(brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE)
        Destination destination = (topic != null) ?
                session.createTopic(admin.getNaming().topicName(topic)) :
                session.createQueue(admin.getNaming().queueName(self))
        session.createConsumer(destination).setMessageListener(new MessageListener() {
            void onMessage(Message message) {
                deliver(brokerId, topic, message)
            }
        })
        consumerSessions.add(session)
    }

    private void deliver(BrokerId brokerId, String topic, Message message) {
        try {
            String senderId = message.getStringProperty(SENDER_PROPERTY)
            ActorRef sender = (senderId != null) ? new BasicActorRef(senderId) : null
            Map<String, Object> properties = [:]
            for (Object name : Collections.list(message.getPropertyNames())) {
                properties.put((String) name, message.getObjectProperty((String) name))
            }
            Serializable payload = ((ObjectMessage) message).getObject()
            if (topic == null) {
                listener.onDirectMessage(brokerId, sender, payload, properties)
            } else {
                listener.onPublishedMessage(brokerId, sender, topic, payload, properties)
            }
        } catch (Exception e) {
            LOG.warn("Actor {} could not handle a message from {}", self, brokerId, e)
        }
    }
}
