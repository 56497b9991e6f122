/*
 * Integration tests that run a Monterey network through Brooklyn on localhost and check that its
 * actors appear as Brooklyn entities. Each test calls startMonterey, which builds the network from
 * the config DSL with one ActiveMQ broker, a bundle and two actors named ping and pong. It then
 * starts the app, records the first venue and waits until two actor entities exist. Tests that
 * message actors get an ActorProdder from newProdder, which reaches the broker over its OpenWire
 * port. Attribute checks are retried with executeUntilSucceeds until they pass, and shutdown stops
 * the network after each test.
 */
package monterey.brooklyn

import monterey.brooklyn.util.ActorProdder
import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractApplication
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import com.google.common.collect.Iterables
import example.qa.controllable.Commands
import monterey.actor.ActorSpec
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class MontereyActorsTest {
    private LocalhostMachineProvisioningLocation loc
    private AbstractApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private ActiveMqAdmin prodderAdmin
    
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // A new location and anonymous application are made before every test, offering ten
        // localhost machines named london.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:"localhost")
        app = new AbstractApplication() {}
    }
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        prodderAdmin?.close()
        // alwaysRun makes this run even when a test fails. The null check covers a test that
        // failed before startMonterey assigned the network.
        if (montereyNetwork != null) montereyNetwork.stop()
    }
    
    @Test(groups="Integration")
    public void testInitialActorsHaveCorrespondingBrooklynEntities() {
        startMonterey()

        List actorEntities = montereyNetwork.getActors().getMembers() as List
        List expectedActors = ["ping", "pong"]
        // Only the first two members are read, and they are compared as sets, so the order of
        // group members does not matter.
        List actorDisplayNames = [actorEntities.get(0).getDisplayName(), actorEntities.get(1).getDisplayName(),]
        Assert.assertEquals(actorDisplayNames as Set, expectedActors as Set)

        for (Actor actorEntity in actorEntities) {
            TestUtils.executeUntilSucceeds() {
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_SPEC).type, "example.qa.controllable.ControllableActor")
                // Matches both started descriptions, "The ping actor" and "The pong actor".
                Assert.assertTrue(actorEntity.getAttribute(Actor.DESCRIPTION).matches("The.*actor"))
                Assert.assertEquals(actorEntity.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
            }
        }
    }
    
    @Test(groups="Integration")
    public void testNewActorCreatedByActorHasCorrespondingBrooklynEntity() {
        startMonterey()
        
        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        // Whichever actor comes first serves as the creator, since ping and pong have the same
        // type.
        Entity actor = Iterables.get(originalActorEntities, 0)
        String actorId = actor.getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // The receiving actor is asked to create another actor from this spec, with an empty
        // config map.
        prodder.sendTo(actorId, new Commands.NewActorCommand(new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])))
        
        // Expect there to be a new actor
        TestUtils.executeUntilSucceeds() {
            // Exactly one entity must exist beyond the original members, not counting ones that
            // were already there.
            Assert.assertEquals(findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).size(), 1)
        }
        // Recomputed after the wait, because the closure's result is not kept.
        Entity newactor = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).get(0)
        
        TestUtils.executeUntilSucceeds() {
            Assert.assertEquals(newactor.displayName, "myDisplayName")
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_SPEC).type, "example.qa.controllable.ControllableActor")
            Assert.assertEquals(newactor.getAttribute(Actor.DESCRIPTION), "myDescription")
            Assert.assertEquals(newactor.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
        }
    }
    
    @Test(groups="Integration")
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // Pong is set to forward what it receives to the prodder's own reference.
        prodder.sendTo(pongId, new Commands.ForwardToActorCommand(prodder.getSelf()))
        // Ping then sends "abc" to pong, so the message travels ping, then pong, then prodder.
        prodder.sendTo(pingId, new Commands.SendCommand(new BasicActorRef(pongId), "abc"))

        TestUtils.executeUntilSucceeds() {
            // The prodder must have received exactly one message, "abc".
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
    }
        
    private void startMonterey() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            // Port 1234 must match the broker URL in newProdder, or the prodder cannot reach the
            // actors.
            brokers(openWirePort: 1234, jmxPort: 5678, ActiveMQBroker)
            bundles {
                url("wrap:mvn:monterey/monterey-actors/4.0.0-M2")
            }
            actors(defaultStrategy:"pojo") {
                type("example.qa.controllable.ControllableActor")
                
                // The trailing string is the actor's name, which the first test expects as its
                // display name.
                start(type:"example.qa.controllable.ControllableActor", description:"The ping actor", config:[message:"Ping!"], "ping")
                start(type:"example.qa.controllable.ControllableActor", description:"The pong actor", config:[message:"Ping!"], "pong")
            }
        }
        app.start([loc])
        
        // Only the first venue is kept; the tests compare each actor's VENUE_ID with it.
        List venueEntities = montereyNetwork.getVenues()
        venueEntity = venueEntities.get(0)
        venueId = venueEntity.getAttribute(Venue.VENUE_ID)
        
        TestUtils.executeUntilSucceeds() {
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        }
    }
    
    private List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        // Copies col1 first so removeAll does not change the caller's collection. For example,
        // members {ping, pong, new} minus {ping, pong} gives [new].
        List result = []+col1
        result.removeAll(toremove)
        return result
    }
    
    private ActorProdder newProdder() {
        ActiveMqAdmin jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId("tcp://localhost:1234"))
        // The admin is started under its own VenueId before the prodder sends through it.
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin
        return new ActorProdder(jmsAdmin, "prodder")
    }

}
