/*
 * Integration tests that start a Monterey network with one Qpid broker on a localhost location,
 * then check that the actors in the provisioned venue appear as Brooklyn entities with matching
 * attributes. Each test first calls startMonterey, which builds the network through the
 * MontereyConfig builder, starts the app, records the first venue and waits until two actor
 * entities exist. Tests then reach the actors over AMQP through an ActorProdder whose JmsAdmin
 * uses the same port 1234 and migration mode as the network configuration. Setup makes a fresh
 * location and app per test method, and teardown stops the network when one was built.
 */
package monterey.brooklyn

import monterey.brooklyn.util.ActorProdder
import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractApplication
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import com.google.common.collect.ImmutableMap
import com.google.common.collect.Iterables
import example.qa.controllable.Commands
import monterey.actor.ActorSpec
import monterey.brooklyn.qpid.QpidMontereyBroker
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

/**
 * Test entity behaviour against real brokers.
 */
public class MontereyQpidActorsTest {

    private LocalhostMachineProvisioningLocation loc
    private AbstractApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private QpidAdmin prodderAdmin
    
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The location offers ten localhost machines that the app draws on for the broker and
        // venue it provisions.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:"localhost")
        app = new AbstractApplication() {  
        }
    }
    
    @AfterMethod(alwaysRun=true)
    void shutdown() {
        prodderAdmin?.close()
        // The network field is only assigned in startMonterey, so this skips stopping when no
        // network was built.
        if (montereyNetwork != null) montereyNetwork.stop()
    }
    
    @Test(groups = "Integration")
    public void testInitialActorsHaveCorrespondingBrooklynEntities() {
        startMonterey()
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        List expectedActors = ["ping", "pong"]
        // Only the first two members are compared, and as sets, so the test does not depend on
        // group member order; startMonterey has already waited for exactly two members.
        List actorDisplayNames = [ actorEntities.get(0).getDisplayName(), actorEntities.get(1).getDisplayName() ]
        Assert.assertEquals(actorDisplayNames as Set, expectedActors as Set)
        
        for (Actor actorEntity in actorEntities) {
            // Actor attributes are published asynchronously, so the whole block is retried until
            // every assertion passes or TestUtils gives up.
            TestUtils.executeUntilSucceeds() {
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_SPEC).type, "example.qa.controllable.ControllableActor")
                Assert.assertTrue(actorEntity.getAttribute(Actor.DESCRIPTION).matches("The.*actor"))
                Assert.assertEquals(actorEntity.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
            }
        }
    }
    
    @Test(groups = "Integration")
    public void testNewActorCreatedByActorHasCorrespondingBrooklynEntity() {
        startMonterey()
        
        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        // The first member is picked by position; it is the actor sent the command that should
        // create a further actor.
        Entity actor = Iterables.get(originalActorEntities, 0)
        String actorId = actor.getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        prodder.sendTo(actorId, new Commands.NewActorCommand(new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])))
        
        TestUtils.executeUntilSucceeds() {
            // Waits until exactly one entity exists beyond the original set; findExtras compares
            // entities with equality, not identity.
            Assert.assertEquals(findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).size(), 1)
        }

        // The extras are computed again after the wait, because the block above returns no value.
        Entity newactor = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).get(0)
        
        TestUtils.executeUntilSucceeds() {
            Assert.assertEquals(newactor.displayName, "myDisplayName")
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_SPEC).type, "example.qa.controllable.ControllableActor")
            Assert.assertEquals(newactor.getAttribute(Actor.DESCRIPTION), "myDescription")
            Assert.assertEquals(newactor.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
        }
    }

    @Test(groups = "Integration")
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        // Position decides the roles, not the names: the second member is told to forward to the
        // prodder and the first to send "abc" to the second, so the message reaches the prodder
        // through both actors.
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)

        ActorProdder prodder = newProdder()
        // The forwarding command goes out before the send command, so the second actor is expected
        // to forward "abc" once it arrives.
        prodder.sendTo(pongId, new Commands.ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new Commands.SendCommand(new BasicActorRef(pongId), "abc"))
        
        TestUtils.executeUntilSucceeds() {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    private void startMonterey() {
        def builder = new MontereyConfig()
        
        // The broker's AMQP port 1234 and the migration mode must match what newProdder uses, or
        // the prodder cannot reach these actors.
        montereyNetwork = builder.network(actorMigrationMode: ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, app) {
            brokers(amqpPort:1234, jmxPort:5678, QpidMontereyBroker)

            bundles {
                url "wrap:mvn:monterey/monterey-actors/4.0.0-M2"
            }
            actors(defaultStrategy:"pojo") {
                type "example.qa.controllable.ControllableActor"
                start(type:"example.qa.controllable.ControllableActor", description:"The ping actor", config:[message:"Ping!"], "ping")
                start(type:"example.qa.controllable.ControllableActor", description:"The pong actor", config:[message:"Ping!"], "pong")
            }
        }
        app.start([loc])
        
        List venueEntities = montereyNetwork.getVenues()
        // Only the first venue is used; its VENUE_ID attribute is what the tests compare against
        // each actor's VENUE_ID.
        venueEntity = venueEntities.get(0)
        venueId = venueEntity.getAttribute(Venue.VENUE_ID)
        
        TestUtils.executeUntilSucceeds() {
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        }
    }
    
    private List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        // The members are copied first so that removeAll does not change the collection getMembers
        // returned; for members [a, b, c] and toremove [a, b] the result is [c].
        List result = [] + col1
        result.removeAll(toremove)
        return result
    }
    
    private ActorProdder newProdder() {
        QpidAdmin jmsAdmin = new QpidAdmin(ImmutableMap.of(JmsAdmin.ACTOR_MIGRATION_MODE, ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH.name()))
        // The broker list points at localhost on port 1234, the amqpPort given to the broker in
        // startMonterey.
        jmsAdmin.addBroker(new BrokerId(String.format("amqp://guest:guest@/localhost?brokerlist='tcp://localhost:%d?tcp_nodelay='true''&maxprefetch='1'", 1234)))
        // The admin is started under a venue id of its own, separate from the network's venue id.
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin
        return new ActorProdder(jmsAdmin, "prodder")
    }
}
