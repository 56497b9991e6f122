/*
 * Tests ActorProdder against a running in-memory Monterey network. Setup starts one ActiveMQ
 * broker and one controllable actor, then builds a JMS admin on that broker's URL and a prodder
 * over it. Each test sends commands to the actor through the prodder, then polls until the prodder
 * holds exactly the expected messages. Shutdown closes the prodder before the admin, and the
 * fixture's own teardown runs even if either close throws.
 */
package monterey.brooklyn.util

import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.test.TestUtils
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.PublishCommand
import example.qa.controllable.Commands.SubscribeCommand
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.management.BrokerId

import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class ActorProdderTest extends InmemoryFixture {

    private static int TIMEOUT = 10*1000
    private static final long SHORT_WAIT_MS = 250
    
    String actorId
    
    ActiveMqAdmin jmsAdmin
    ActorProdder prodder
    
    @Override
    @BeforeMethod(alwaysRun=true)
    void setup() {
        super.setup()
        startMonterey {
            brokers(ActiveMQBroker)
            actors(defaultStrategy:"pojo") {
                def id = start(type:"example.qa.controllable.ControllableActor", "myactor")
                // The closure's return value is the started actor's id, kept here so each test can
                // address the actor with sendTo.
                actorId = id
                return id
            }
        }
        
        // Only the first broker is read; the block above starts just the one ActiveMQ broker.
        String brokerUrl = montereyNetwork.getBrokers().get(0).getAttribute(MessageBroker.BROKER_URL)
        jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        prodder = new ActorProdder(jmsAdmin, "myprodderid")
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    void shutdown() {
        try {
            if (prodder != null) prodder.close()
            if (jmsAdmin != null) jmsAdmin.close()
        } finally {
            super.shutdown()
        }
    }
    
    @Test
    void testProdderSubscribes() {
        prodder.subscribe("mytopic")
        // The actor publishes "a" on mytopic, so the prodder receives it only through its own
        // subscription.
        prodder.sendTo(actorId, new PublishCommand('mytopic', "a"))
        
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT_MS]) {
            Assert.assertEquals(prodder.getMessages(), ["a"])
        }
    }

    @Test
    void testProdderReceivesDirectMessage() {
        prodder.subscribe("mytopic")
        // Tells the actor to forward its messages to the prodder
        prodder.sendTo(actorId, new ForwardToActorCommand(prodder.getSelf()))
        // With forwarding in place, the plain string "b" reaches the prodder directly rather than
        // through mytopic.
        prodder.sendTo(actorId, "b")
        
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT_MS]) {
            Assert.assertEquals(prodder.getMessages(), ["b"])
        }
    }

    @Test
    void testProdderPublishes() {
        prodder.sendTo(actorId, new SubscribeCommand("mytopic"))
        prodder.sendTo(actorId, new ForwardToActorCommand(prodder.getSelf()))
        // Gives the actor time to act on the subscribe and forward commands before "c" is
        // published, so the message is not sent before the actor listens.
        Thread.sleep(SHORT_WAIT_MS)
        
        prodder.publishTo("mytopic", "c")
        
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT_MS]) {
            Assert.assertEquals(prodder.getMessages(), ["c"], "actual="+prodder.getMessages())
        }
    }
}
