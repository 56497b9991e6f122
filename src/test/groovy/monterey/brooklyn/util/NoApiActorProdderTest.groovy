/*
 * Tests NoApiActorProdder against an in-memory Monterey network with one ActiveMQ broker. Each
 * test creates a ProxyServiceActor that wraps a delegate class named in the spec's config map. It
 * then calls that delegate through the prodder, either as a ProxyClient invoking reflected Methods
 * or as a typed proxy. The delegate keeps its state between calls, so later calls in a test read
 * what earlier ones wrote. The prodder depends on the JMS admin, which depends on the started
 * broker, so setup builds them in that order and shutdown closes them in reverse.
 */
package monterey.brooklyn.util

import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.integration.noapi.ProxyClient
import monterey.integration.noapi.ProxyServiceActor
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.management.BrokerId
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

/**
 * Testing {@link NoApiActorProdder}.
 */
public class NoApiActorProdderTest extends InmemoryFixture {

    private static int TIMEOUT = 10*1000
    
    String actorId
    ActiveMqAdmin jmsAdmin
    NoApiActorProdder prodder
    
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        startMonterey({
                brokers(ActiveMQBroker)
                actors(defaultStrategy: "pojo")
            })

        // Only one broker is started, so index 0 is that broker, and its URL is read from the
        // entity's attribute.
        String brokerUrl = montereyNetwork.getBrokers().get(0).getAttribute(MessageBroker.BROKER_URL)
        jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        // The admin must already know the broker before the prodder is built on it.
        prodder = new NoApiActorProdder(jmsAdmin, "myprodderid")
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // The finally block runs the fixture's shutdown even if a close throws, and the null
        // checks cover a setup that failed partway.
        try {
            if (prodder != null) prodder.close()
            if (jmsAdmin != null) jmsAdmin.close()
        } finally {
            super.shutdown()
        }
    }
    
    @Test
    public void testProdderCanUseClientForInvocationAndReceive() {
        // The config map tells ProxyServiceActor which class to instantiate as its delegate, here
        // one ArrayList held by the actor.
        ActorSpec spec = new ActorSpec(ProxyServiceActor.class.getCanonicalName(), "myname", "mydescr", [(ProxyServiceActor.DELEGATE_CLASSNAME_KEY):ArrayList.class.getCanonicalName()])
        ActorRef actorRef = montereyNetwork.createActor(spec)
        
        ProxyClient client = prodder.registerClient(actorRef, List.class)
        client.invoke(List.class.getMethod("add", Object.class), "abc")
        // Size is 1 only because the add above reached the same delegate instance.
        Assert.assertEquals(client.invoke(List.class.getMethod("size")), 1)
        Assert.assertEquals(client.invoke(List.class.getMethod("get", int.class), 0), "abc")
    }
   
    @Test
    public void testProdderCanUseClientForRegisteringCallback() {
        ActorSpec spec = new ActorSpec(ProxyServiceActor.class.getCanonicalName(), "myname", "mydescr", 
                [
                    (ProxyServiceActor.DELEGATE_CLASSNAME_KEY):SettableFuture.class.getCanonicalName(),
                    (ProxyServiceActor.FACTORY_METHOD_KEY):"create"
                ])
        ActorRef actorRef = montereyNetwork.createActor(spec)

        ProxyClient client = prodder.registerClient(actorRef, SettableFuture.class)
        
        Integer count = 0
        Runnable runnableCallback = { count++ } as Runnable
        // The listener and executor are passed as arguments of a remote call, which is why the
        // executor class is Serializable.
        client.invoke(SettableFuture.class.getMethod("addListener", Runnable.class, Executor.class), [runnableCallback, new SameThreadSerializableExecutor()], 0)
        client.invoke(SettableFuture.class.getMethod("set", Object.class), "abc")
        
        // This holds because the same-thread executor runs the listener while set completes the
        // future.
        Assert.assertEquals(count, 1)
    }
    
    /*
     * Not to be used as example code in production!
     */
    private static class SameThreadSerializableExecutor implements Executor, Serializable {
        /**
         * Runs the command at once on the caller's thread, with no queue or pool.
         */
        public void execute(Runnable command) {
            command.run()
        }
    }
 
    @Test
    public void testProdderCanDoNoapiSendAndReceive() {
        ActorSpec spec = new ActorSpec(ProxyServiceActor.class.getCanonicalName(), "myname", "mydescr", [(ProxyServiceActor.DELEGATE_CLASSNAME_KEY):ArrayList.class.getCanonicalName()])
        ActorRef actorRef = montereyNetwork.createActor(spec)

        // Unlike the ProxyClient form, the returned proxy implements List, so plain calls are
        // forwarded to the actor.
        List proxy = prodder.registerProxy(actorRef, List.class)
        proxy.add("abc")
        Assert.assertEquals(proxy.size(), 1)
        Assert.assertEquals(proxy.get(0), "abc")
    }
  
    @Test(enabled=false)
    public void testProdderRegistersNoapiCallback() {
        ActorSpec spec = new ActorSpec(ProxyServiceActor.class.getCanonicalName(), "myname", "mydescr", [(ProxyServiceActor.DELEGATE_CLASSNAME_KEY):ExampleCallback.ForwardingExampleCallbackImpl.class.getCanonicalName()])
        ActorRef actorRef = montereyNetwork.createActor(spec)

        ExampleCallback.ForwardingExampleCallback proxy = prodder.registerProxy(actorRef, ExampleCallback.ForwardingExampleCallback.class)
        
        ExampleCallback.RecordingExampleCallback recordingCallback = new ExampleCallback.RecordingExampleCallback()
        // The recording callback becomes the forwarding delegate's target, so a and b are passed
        // through to it.
        proxy.setDelegate(recordingCallback)
        proxy.a()
        // Each call is recorded as its method name followed by its arguments, so b(1, "a", ["b"])
        // becomes ["b", 1, "a", ["b"]].
        Assert.assertEquals(recordingCallback.calls, [["a"]])
        
        proxy.b(1, "a", ["b"])
        Assert.assertEquals(recordingCallback.calls, [["a"], ["b", 1, "a", ["b"]]])
    }
    
}
