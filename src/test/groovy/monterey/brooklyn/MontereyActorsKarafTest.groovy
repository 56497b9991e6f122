/*
 * Integration tests that start a Monterey actor network on localhost inside a Brooklyn test
 * application. They check that actors running in the venue show up as Brooklyn entities with
 * matching attributes, and that messages sent through the broker pass between actors. Each test
 * first calls startMonterey. It builds the network with an ActiveMQ broker, one bundle and the
 * started actors "ping" and "pong", starts the app, waits for two actor entities and caches the
 * first venue. newProdder attaches a JMS admin to the first broker so a test can send commands to
 * actors and read back replies.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.entity.TestApplication
import monterey.brooklyn.util.ActorProdder
import monterey.venue.jms.activemq.ActiveMqAdmin
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import org.testng.Assert
import brooklyn.test.TestUtils
import com.google.common.collect.Iterables
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import monterey.actor.ActorSpec
import example.qa.controllable.Commands.NewActorCommand
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.SendCommand

class MontereyActorsKarafTest {
    private LocalhostMachineProvisioningLocation loc
    private TestApplication app
    private MontereyNetwork montereyNetwork
    private Venue venueEntity
    private String venueId
    private ActiveMqAdmin prodderAdmin
    
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The location is named "london" and can hand out up to ten localhost machines.
        loc = new LocalhostMachineProvisioningLocation(name:"london", count:10, address:"localhost")
        app = ApplicationBuilder.newManagedApp(TestApplication.class)
    }

    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        prodderAdmin?.close()
        // Because of alwaysRun this runs after failed tests too, and the null check covers a setup
        // that failed before app was assigned.
        if (app != null) Entities.destroyAll(app)
    }
    
    @Test(groups="Integration")
    public void testInitialActorsHaveCorrespondingBrooklynEntities() {
        startMonterey()
        
        List<Entity> actorEntities = montereyNetwork.getActors().getMembers() as List
        List<String> expectedActors = ["ping", "pong"]
        // Only the first two members are read, since startMonterey waited for exactly two.
        // Comparing as sets ignores the order in which the group lists them.
        List actorDisplayNames = [actorEntities.get(0).getDisplayName(), actorEntities.get(1).getDisplayName()]
        Assert.assertEquals(actorDisplayNames as Set, expectedActors as Set)
        
        for(Actor actorEntity : actorEntities) {
            // Entity attributes are filled in asynchronously, so the whole block is retried until
            // every assertion passes together.
            TestUtils.executeUntilSucceeds {
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_SPEC).type, "example.qa.controllable.ControllableActor")
                // The pattern accepts both "The ping actor" and "The pong actor" as configured in
                // startMonterey.
                Assert.assertTrue(actorEntity.getAttribute(Actor.DESCRIPTION).matches("The.*actor"))
                Assert.assertEquals(actorEntity.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
                Assert.assertEquals(actorEntity.getAttribute(Actor.ACTOR_STATUS), "RUNNING")
            }
        }
    }

    @Test(groups="Integration")
    public void testNewActorCreatedByActorHasCorrespondingBrooklynEntity() {
        startMonterey()
        // Snapshot taken before the command, so that findExtras can tell which member is new.
        Collection<Entity> originalActorEntities = montereyNetwork.getActors().getMembers()

        Entity actor = Iterables.get(originalActorEntities, 0)
        String actorId = actor.getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // The existing actor is asked to create a further actor with its own display name and
        // description. The test then waits until exactly one extra member appears.
        prodder.sendTo(actorId, new NewActorCommand(new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])) )
        
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).size(), 1)
        }
        // The extras are recomputed after the wait, and get(0) relies on the count having reached
        // one.
        Entity newactor = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).get(0)
        
        TestUtils.executeUntilSucceeds {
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
        
        List<Entity> actorEntities = montereyNetwork.getActors().getMembers() as List
        // Which member is ping and which is pong is not checked. Both run the same actor type, so
        // the roles here come only from the commands sent.
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // Pong is told where to forward before ping is told to send "abc" to it, so the expected
        // path is ping to pong to the prodder.
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))
        
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    private void startMonterey() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            brokers(ActiveMQBroker)
            bundles {
                url("wrap:mvn:monterey/monterey-actors/4.0.0-M4")
            }
            actors(defaultStrategy:"pojo") {
                type("example.qa.controllable.ControllableActor")
                start(type:"example.qa.controllable.ControllableActor", description:"The ping actor", config:[message:"Ping!"], "ping")
                start(type:"example.qa.controllable.ControllableActor", description:"The pong actor", config:[message:"Ping!"], "pong")
            }
        }

        // Starting the app provisions the broker, venue and actors on the location.
        app.start([loc])
        
        List venueEntities = montereyNetwork.getVenues()
        venueEntity = venueEntities.get(0)
        venueId = venueEntity.getAttribute(Venue.VENUE_ID)
        
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(montereyNetwork.getActors().getMembers().size(), 2)
        }
    }
    
    /**
     * Works on a copy, so the group's member collection is never changed. For example, members
     * {a,b,c} minus original {a,b} gives [c].
     */
    private List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        List result = [] + col1
        result.removeAll(toremove)
        return result
    }
    
    private ActorProdder newProdder() {
        // Only the first broker is used, and the admin must be started under the fixed venue id
        // before the prodder can send.
        String brokerUrl = montereyNetwork.getBrokers().get(0).getAttribute(MessageBroker.BROKER_URL)
        ActiveMqAdmin jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        prodderAdmin = jmsAdmin
    
        return new ActorProdder(jmsAdmin, "prodder")
    }
}
