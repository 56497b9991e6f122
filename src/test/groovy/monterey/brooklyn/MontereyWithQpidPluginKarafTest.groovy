/*
 * Integration test that starts a Monterey network on localhost through Brooklyn, with one Qpid
 * broker and two controllable actors, then drives those actors from outside over JMS. setup makes
 * a fresh location and managed app before each test. startMonterey builds and starts the network,
 * keeps the first venue and broker, and waits for both actors. newProdder connects a client to
 * that broker. The test sends commands to the actors and polls what the client receives until it
 * matches; shutdown stops the network after each test.
 */
package monterey.brooklyn

import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.messaging.MessageBroker
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import brooklyn.test.entity.TestApplication
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.PublishCommand
import example.qa.controllable.Commands.SendCommand
import example.qa.controllable.Commands.SubscribeCommand
import monterey.brooklyn.util.ActorProdder
import monterey.venue.jms.qpid.QpidAdmin
import monterey.venue.jms.qpid.QpidBroker
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.ActorMigrationMode
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class MontereyWithQpidPluginKarafTest {

    private LocalhostMachineProvisioningLocation loc
    private TestApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private QpidAdmin prodderAdmin
    private MessageBroker brokerEntity
    private String brokerUrl
    
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The network's entities can take up to ten machine slots on localhost, all under the name
        // london.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:"localhost")
        app = ApplicationBuilder.newManagedApp(TestApplication.class)
    }

    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        prodderAdmin?.close()
        // The null check covers a test that failed before startMonterey assigned the network.
        if (montereyNetwork != null) montereyNetwork.stop()
    }

    @Test(enabled=true, groups="Integration")
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        
        // Create some stuff for pinging
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        // The first group member is used as ping and the second as pong, each known only by its
        // configured actor id.
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)
        ActorProdder prodder = newProdder(brokerUrl)
        
        // pong is told to forward what it receives to the prodder's own actor, so the test can see
        // traffic reaching pong; this must happen before ping sends.
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))

        // Monterey communication
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))

        // Delivery goes through the broker asynchronously, so the assertion is retried until it
        // holds or TestUtils gives up.
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
        
        // Publish to topic
        prodder.sendTo(pongId, new SubscribeCommand("topic1"))
        prodder.sendTo(pingId, new PublishCommand("topic1", "def"))
        
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc", "def"])
        }
    }

    
    private void startMonterey() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            // This migration mode string matches the one the prodder's QpidAdmin uses in
            // newProdder.
            brokers(actorMigrationMode:ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH.toString(), QpidBroker)
            bundles {
                url('wrap:mvn:monterey/monterey-actors/4.0.0-M4')
            }
            actors(defaultStrategy:"pojo") {
                type("example.qa.controllable.ControllableActor")
                start(type:"example.qa.controllable.ControllableActor", description:"The ping actor", "ping")
                start(type:"example.qa.controllable.ControllableActor", description:"The pong actor", "pong")
            }
        }
        // Starting the app provisions the network onto loc, and the venue and broker lookups below
        // depend on that.
        app.start([loc])
        
        List venueEntities = montereyNetwork.getVenues()
        venueEntity = venueEntities.get(0)
        venueId = venueEntity.getAttribute(Venue.VENUE_ID)

        List brokerEntities = montereyNetwork.getBrokers()
        brokerEntity = brokerEntities.get(0)
        brokerUrl = brokerEntity.getAttribute(MessageBroker.BROKER_URL)
        
        // Waits until both started actors are members, since the test reads members 0 and 1.
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        }
    }
    
    private ActorProdder newProdder(String brokerUrl) {
        // The client joins with a pseudo venue id, and the broker is registered before the admin
        // starts.
        QpidAdmin jmsAdmin = new QpidAdmin([(JmsAdmin.ACTOR_MIGRATION_MODE): ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH.toString()])
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin
        return new ActorProdder(jmsAdmin, "prodder")
    }
}
