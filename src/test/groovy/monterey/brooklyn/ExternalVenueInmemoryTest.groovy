/*
 * Checks that a venue built and proto-started outside the managed network, then registered with it
 * by hand, behaves like a managed venue. Each test starts a fresh network with one ActiveMQ
 * broker, no venues of its own and the pojo actor strategy, so the registered external venue is
 * the one expected to host actors. The tests cover membership, location, a message round trip and
 * the actor count reported back to the entity.
 */
package monterey.brooklyn

import brooklyn.entity.basic.Entities
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.test.TestUtils
import example.qa.controllable.Commands
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.actor.factory.ActorFactoryRegistry
import monterey.actor.factory.pojo.PojoFactory
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import monterey.util.IdGenerator
import monterey.venue.management.TransitionId
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class ExternalVenueInmemoryTest extends InmemoryFixture {
    
    /**
     * Polling limit in milliseconds: 10*1000 is ten seconds for each executeUntilSucceeds block.
     */
    private static int TIMEOUT = 10*1000
    
    private monterey.venue.Venue externalVenue
    private Venue venueEntity
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        super.setup()
        
        // With zero venues per location, the only venue the network has comes from the
        // registration below.
        startMonterey(initialNumVenuesPerLocation:0, initialNumBrokersPerLocation:1) {
            brokers(ActiveMQBroker.class)
            actors(defaultStrategy:"pojo")
        }
        
        // Registration passes this venue's id, the JMX service URL and the location id, which ties
        // the entity to the MBeans this venue exposes on that server.
        externalVenue = newExternalVenue()
        
        // force register of external venue
        venueEntity = montereyNetwork.registerVenue(externalVenue.getId().getId(), jmxService.getJmxServiceUrl(), loc.id)
    }

    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        super.shutdown()

        // Null checks matter because alwaysRun lets teardown run even when setUp failed before
        // these fields were assigned.
        if (externalVenue != null) {
            externalVenue.shutdown(TransitionId.nextTransitionId())
        }
        if (venueEntity != null && Entities.isManaged(venueEntity))
            venueEntity.stop()
    }

    @Test
    public void testRegisteredExternalVenueIsIncludedInVenues() {
        Assert.assertTrue(montereyNetwork.getVenues().contains(venueEntity))
    }
    
    @Test
    public void testRegisteredExternalHasExpectedLocation() {
        Assert.assertEquals(venueEntity.getLocations() as List<?>, [loc])
    }

    @Test
    public void testRegisteredExternalVenueCanHostActors() {
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])
        ActorRef actorRef = montereyNetwork.createActor(actorSpec)
        
        ActorProdder prodder = newProdder()
        // The forward command goes first so that "abc" from the send command comes back to the
        // prodder, which must then hold exactly that one message.
        prodder.sendTo(actorRef, new Commands.ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(actorRef, new Commands.SendCommand(prodder.getSelf(), "abc"))
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT) {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    @Test
    public void testRegisteredExternalVenueReportsMetrics() {
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])
        ActorRef actorRef = montereyNetwork.createActor(actorSpec)
        
        // wait until stats have been reported to the entity
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT) {
            // The count changes only after the venue reports stats, so it is polled rather than
            // read once.
            Assert.assertEquals(venueEntity.getAttribute(Venue.NUM_ACTORS), 1)
        }
    }

    private monterey.venue.Venue newExternalVenue() {
        String venueId = IdGenerator.makeRandomId(4)
        monterey.venue.Venue venue = monterey.venue.Venue.builder(venueId)
                .actorFactoryRegistry(new ActorFactoryRegistry([(PojoFactory.POJO):new PojoFactory()]))
                .displayName("external-${venueId}")
                .mbeanServer(jmxService.getMBeanServer())
                .build()
        // Proto-started here so the venue is running before setUp registers it.
        venue.protoStart()
        return venue
    }
}
