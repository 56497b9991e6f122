/*
 * Starts a Monterey network on localhost with a Qpid broker, then drives two controllable actors
 * from outside and checks what comes back. setup makes a fresh location and application before
 * each test, and shutdown stops the network if one was built. startMonterey builds and starts the
 * network, then keeps the first venue, the first broker and that broker's URL. newProdder uses the
 * URL to connect a JMS admin and wrap it in an ActorProdder, so the test can send commands and
 * read replies.
 */
package monterey.brooklyn

import monterey.brooklyn.util.ActorProdder
import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.qpid.QpidBroker
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.PublishCommand
import example.qa.controllable.Commands.SendCommand
import example.qa.controllable.Commands.SubscribeCommand
import monterey.venue.jms.qpid.QpidAdmin
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.ActorMigrationMode
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class MontereyWithQpidPluginTest {

    private LocalhostMachineProvisioningLocation loc
    private AbstractApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private QpidAdmin prodderAdmin
    private MessageBroker brokerEntity
    private String brokerUrl

    @BeforeMethod(alwaysRun = true)
    public void setup() {
        // The location can hand out up to ten localhost machines to the brokers and venues the
        // network provisions.
        loc = new LocalhostMachineProvisioningLocation(name: 'london', count: 10, address: "localhost")
        // An empty anonymous subclass is needed because AbstractApplication is abstract.
        app = new AbstractApplication() {}
    }

    @AfterMethod(alwaysRun = true)
    public void shutdown() {
        prodderAdmin?.close()
        // The null check covers a test that failed before startMonterey assigned the network, and
        // alwaysRun makes this run even then.
        if (montereyNetwork != null) montereyNetwork.stop()
    }

    @Test(enabled = false, groups = "Integration")
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        // Which member is ping and which is pong depends on the iteration order of getMembers.
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)

        ActorProdder prodder = newProdder(brokerUrl)

        // Pong forwards what it receives to the prodder, so a message from ping to pong shows up
        // in getMessages.
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))
        // Delivery is asynchronous, so the assertion is retried until it passes or the helper
        // gives up.
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }

        prodder.sendTo(pongId, new SubscribeCommand("topic1"))
        prodder.sendTo(pingId, new PublishCommand("topic1", "def"))
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc", "def"])
        }
    }

    private void startMonterey() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            // This migration mode must match the one newProdder gives its QpidAdmin.
            brokers(jmxPort: 5678, actorMigrationMode:ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, QpidBroker.class)
            bundles {
                url "wrap:mvn:monterey/monterey-actors/4.0.0-M2"
            }
            actors(defaultStrategy: "pojo") {
                type "example.qa.controllable.ControllableActor"
                start(type:"example.qa.controllable.ControllableActor", description: "The ping actor", "ping")
                start(type:"example.qa.controllable.ControllableActor", description: "The pong actor", "pong")
            }
        }
        // The network is only configured above, and nothing is provisioned until the application
        // starts in the location.
        app.start([loc])

        List venueEntities = montereyNetwork.getVenues()
        venueEntity = venueEntities.get(0)
        // The venue ID and broker URL are read as attributes, which are filled in once the
        // entities have started.
        venueId = venueEntity.getAttribute(Venue.VENUE_ID)

        List brokerEntities = montereyNetwork.getBrokers()
        brokerEntity = brokerEntities.get(0)
        brokerUrl = brokerEntity.getAttribute(MessageBroker.BROKER_URL)

        // Some checks that everything good actually started in the venue
        TestUtils.executeUntilSucceeds { 
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        }
    }
    
    private ActorProdder newProdder(String brokerUrl) {
        // The key is in parentheses so Groovy uses the constant's value as the map key, not the
        // literal word.
        QpidAdmin jmsAdmin = new QpidAdmin((JmsAdmin.ACTOR_MIGRATION_MODE):ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin
        // "prodder" becomes the prodder's own actor ID, which getSelf hands to pong as its
        // forwarding target.
        return new ActorProdder(jmsAdmin, "prodder")
    }
}
