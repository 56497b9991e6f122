/*
 * Acts as an actor outside any venue (like ActorProdder) that calls plain objects wrapped by
 * ProxyServiceActors: registerClient gives a ProxyClient for reflective calls, registerProxy a
 * typed proxy whose method calls go to the actor. Answers and callback calls arrive on this
 * prodder's own queue and are handed to the registered clients. The admin is started by the
 * constructor if it has no naming yet.
 */
package monterey.brooklyn.util

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

import javax.jms.JMSException

import monterey.actor.ActorRef
import monterey.integration.noapi.ProxyClient
import monterey.venue.jms.JmsActorContext
import monterey.venue.jms.JmsMessageListener
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class NoApiActorProdder implements JmsMessageListener {
    private static final Logger LOG = LoggerFactory.getLogger(NoApiActorProdder.class)

    private final JmsAdmin admin
    private final ActorRef self
    private final JmsActorContext jmsContext
    private final List<ProxyClient> clients = new CopyOnWriteArrayList<ProxyClient>()

    public NoApiActorProdder(JmsAdmin admin, String name) throws JMSException {
        this.admin = admin
        this.self = new BasicActorRef(name)
        // Same as ActorProdder: an admin that already has naming is used as it is.
        if (admin.getNaming() == null) admin.start(new VenueId("noapi-prodder-" + name))
        jmsContext = new JmsActorContext(admin, self, this)
        jmsContext.startNewConsumer()
        jmsContext.startProducer(1)
    }

    public ActorRef getSelf() {
        return self
    }

    /** A client for reflective calls of type's methods on the delegate of the ProxyServiceActor at actorRef. */
    public ProxyClient registerClient(ActorRef actorRef, Class<?> type) {
        ProxyClient client = new ProxyClient(actorRef, type, { ActorRef target, Serializable payload ->
                jmsContext.sendTo(target, payload)
            } as ProxyClient.Sender)
        clients.add(client)
        return client
    }

    /** A local object of the interface type whose calls run on the delegate of the ProxyServiceActor at actorRef. */
    public <T> T registerProxy(ActorRef actorRef, Class<T> type) {
        ProxyClient client = registerClient(actorRef, type)
        return type.cast(Proxy.newProxyInstance(type.getClassLoader() ?: NoApiActorProdder.class.getClassLoader(), [type] as Class[],
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals": return proxy.is(args[0])
                                case "hashCode": return System.identityHashCode(proxy)
                                default: return "proxy of " + client
                            }
                        }
                        return client.invoke(method, (args != null) ? args : new Object[0])
                    }
                }))
    }

    public void close() throws JMSException {
        jmsContext.stopConsumer()
        jmsContext.stopProducer()
        admin.closeActorComms(self)
    }

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        deliver(senderRef, payload)
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
        deliver(senderRef, payload)
    }

    private void deliver(ActorRef senderRef, Serializable payload) {
        try {
            for (ProxyClient client : clients) {
                if (client.onMessage(payload)) return
            }
            LOG.debug("NoApiActorProdder {}: dropping {} from {} (for no client)", self, payload, senderRef)
        } catch (Exception e) {
            LOG.warn("NoApiActorProdder " + self + ": error handling " + payload + " from " + senderRef, e)
        }
    }
}
