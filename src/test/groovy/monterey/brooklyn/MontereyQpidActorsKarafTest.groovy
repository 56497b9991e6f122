/*
 * Integration tests that start a Monterey network with one Qpid broker and two controllable actors
 * on a localhost location, then check that Brooklyn entities follow the actors. Each test first
 * calls startMonterey, which builds and starts the network, records the venue entity and its id,
 * and waits until two actor entities exist. Tests drive the actors through an ActorProdder, a
 * separate JMS client on the same broker. Assertions are polled with executeUntilSucceeds because
 * entity attributes and messages arrive asynchronously. shutdown stops the network after every
 * test, including failed ones.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import brooklyn.test.entity.TestApplication
import com.google.common.collect.ImmutableMap
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.NewActorCommand
import example.qa.controllable.Commands.SendCommand
import monterey.actor.ActorSpec
import monterey.brooklyn.qpid.QpidMontereyBroker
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

public class MontereyQpidActorsKarafTest {

    private LocalhostMachineProvisioningLocation loc
    private TestApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private QpidAdmin prodderAdmin
    
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // A count of 10 lets the location hand out up to ten localhost machines.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:'localhost')
        app = ApplicationBuilder.newManagedApp(TestApplication.class)
    }
    
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        prodderAdmin?.close()
        // The null check covers a test that failed before startMonterey assigned the network,
        // leaving nothing to stop.
        if (montereyNetwork != null) montereyNetwork.stop()
    }

    @Test(groups="Integration")
    public void testInitialActorsHaveCorrespondingBrooklynEntities() {
        startMonterey()
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        List expectedActors = ["ping", "pong"]
        // Only the first two members are read, since startMonterey waited for exactly two; member
        // order is not relied on, so names are compared as sets.
        List actorDisplayNames = [actorEntities.get(0).getDisplayName(), actorEntities.get(1).getDisplayName()]
        
        Assert.assertEquals(actorDisplayNames as Set, expectedActors as Set)
        
        for (Actor actorEntity in actorEntities) {
            // Attributes are published asynchronously, so this closure is retried until it passes
            // or times out.
            TestUtils.executeUntilSucceeds({
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_SPEC)?.type, "example.qa.controllable.ControllableActor")
                // The pattern accepts both configured descriptions, "The ping actor" and "The pong
                // actor".
                Assert.assertTrue(actorEntity.getAttribute(Actor.DESCRIPTION)?.matches("The.*actor"))
                Assert.assertEquals(actorEntity.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
            })
        }
    }
    
    @Test(groups="Integration")
    public void testNewActorCreatedByActorHasCorrespondingBrooklynEntity() {
        startMonterey()
        
        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        Entity actor = Iterables.get(originalActorEntities, 0)
        String actorId = actor.getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // The target runs ControllableActor, so a NewActorCommand should make it create another
        // actor from this spec, which should then appear as a new entity.
        prodder.sendTo(actorId, new NewActorCommand(
                new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])))
        
        // Polls until exactly one current member is absent from the members seen before the
        // command.
        TestUtils.executeUntilSucceeds({
            Assert.assertEquals(findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).size(), 1)
        })
        // Queried again after the wait; the size of one was just confirmed.
        Entity newactor = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).get(0)

        TestUtils.executeUntilSucceeds({
            Assert.assertEquals(newactor.displayName, "myDisplayName")
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_SPEC)?.type, "example.qa.controllable.ControllableActor")
            Assert.assertEquals(newactor.getAttribute(Actor.DESCRIPTION), "myDescription")
            Assert.assertEquals(newactor.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
            Assert.assertEquals(newactor.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
        })
    }
    
    @Test(groups="Integration")
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // This command is sent before the SendCommand so that pong is already forwarding to the
        // prodder when "abc" reaches it, giving the path ping to pong to prodder.
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))
        
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))
        
        TestUtils.executeUntilSucceeds({
            // Exactly one message, "abc", is expected; duplicates or extra messages fail the test.
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        })
    }
    
    private void startMonterey() {
        def builder = new MontereyConfig()
        // The migration mode here must match the one newProdder gives its QpidAdmin.
        this.montereyNetwork = builder.network(actorMigrationMode: ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, app) {
            // Port 1234 must equal the port in the broker URL built by newProdder, or the prodder
            // cannot reach the actors.
            brokers(amqpPort: 1234, QpidMontereyBroker.class)
            bundles {
                url("wrap:mvn:monterey/monterey-actors/4.0.0-M4")
            }
            actors(defaultStrategy:"pojo") {
                type('example.qa.controllable.ControllableActor')
                start(type:"example.qa.controllable.ControllableActor", description:"The ping actor", config:[message:"Ping!"], "ping")
                start(type:"example.qa.controllable.ControllableActor", description:"The pong actor", config:[message:"Ping!"], "pong")
            }
        }
        
        // Starting the app provisions the network's parts on the localhost location.
        app.start([loc])

        // Only the first venue is used; its id is what the tests compare against each actor's
        // VENUE_ID.
        List venueEntities = montereyNetwork.getVenues()
        this.venueEntity = venueEntities.get(0)
        this.venueId = venueEntity.getAttribute(Venue.VENUE_ID)

        // The two started actors show up as entities only after start, so their count is polled.
        TestUtils.executeUntilSucceeds({
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        })
    }
    
    private List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        // Copying into a new list keeps removeAll from changing col1. For example, members [a, b,
        // c] with toremove [a, b] give [c].
        List result = [] + col1
        result.removeAll(toremove)
        return result
    }
    
    private ActorProdder newProdder() {
        // The properties use the same migration mode as the network, plus a prefetch limit of 1000
        // for the Qpid client.
        Map properties = ImmutableMap.builder()
                .put(JmsAdmin.ACTOR_MIGRATION_MODE, ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH.name())
            	.put(QpidAdmin.QPID_MAX_PREFETCH, "1000")
                .build()
        QpidAdmin jmsAdmin = new QpidAdmin(properties)
        jmsAdmin.addBroker(new BrokerId(QpidBroker.qpidUrl("localhost", "localhost", 1234)))
        // The admin is started under a fixed VenueId of its own.
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin

        return new ActorProdder(jmsAdmin, "prodder")
    }
}
