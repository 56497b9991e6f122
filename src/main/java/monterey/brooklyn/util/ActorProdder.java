/*
 * Wraps a JmsAdmin as a stand-alone actor that sends direct messages, publishes and subscribes to
 * topics, and records each payload it receives. The constructor builds a JmsActorContext with
 * itself as listener and starts its consumer and producer. close stops both and releases the
 * actor's comms. Received payloads collect in a synchronized list that callers read through
 * snapshot accessors. JMS failures are rethrown unchecked.
 */
package monterey.brooklyn.util;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Acts as an actor that will send/receive actor messages.
 * 
 * The admin is started by the constructor if it has no naming yet.
 */
public class ActorProdder implements JmsMessageListener {

    private final JmsAdmin admin;
    /**
     * Written from listener callbacks and read by the getters, hence synchronized; direct and
     * published payloads share it in arrival order.
     */
    private final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
    private final String id;
    private final ActorRef self;
    private final JmsActorContext jmsContext;

    public ActorProdder(JmsAdmin admin, String id) throws JMSException {
        this.admin = admin;
        this.id = id;
        this.self = new BasicActorRef(id);
        // Starts the admin only when it has no naming yet, so an already-started admin is used as
        // it is.
        if (admin.getNaming()==null) { admin.start(new VenueId("FIXME-HACKING")); }
        jmsContext = new JmsActorContext(admin, self, this);
        jmsContext.startNewConsumer();
        jmsContext.startProducer(1);
    }

    public String getId() {
        return id;
    }

    public ActorRef getSelf() {
        return self;
    }
    
    public Object getLastMessage() {
        synchronized (messages) {
            // Holding the list's lock keeps the read consistent with concurrent adds; gives null
            // when nothing has arrived.
            return Iterables.getLast(messages, null);
        }
    }

    public List<Object> getMessages() {
        synchronized (messages) {
            // Copied under the lock, so callers get an immutable snapshot that later messages
            // leave unchanged.
            return ImmutableList.copyOf(messages);
        }
    }

    public void close() throws JMSException {
    	jmsContext.stopConsumer();
    	jmsContext.stopProducer();
        admin.closeActorComms(getSelf());
    }

    public void sendTo(ActorRef actorRef, Serializable data) {
        try {
            jmsContext.sendTo(actorRef, data);
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    public void sendTo(String actorId, Serializable data) {
        // Wraps the id in a new ref, so both overloads take the same send path.
        sendTo(new BasicActorRef(actorId), data);
    }

    public void subscribe(String topic) {
        try {
            jmsContext.subscribe(topic);
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    public void publishTo(String topic, Serializable data) {
        try {
            jmsContext.publish(topic, data);
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        messages.add(payload);
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
        messages.add(payload);
    }

}
