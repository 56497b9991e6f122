/*
 * Checks that a Monterey network built on the in-memory fixture calls the post-start listener
 * closures given to createMonterey. Each test registers closures that append whatever they receive
 * to a list. It then builds the network and starts the app on one or two locations. Finally it
 * compares what was recorded with the brokers, venues, actors or clusters that montereyNetwork
 * reports. Setup and shutdown only delegate to the fixture, and alwaysRun keeps them running
 * around every test method.
 */
package monterey.brooklyn

import brooklyn.util.IdGenerator
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

import java.util.concurrent.CopyOnWriteArrayList

class StartupListenersInmemoryTest extends InmemoryFixture {

    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
    }
    
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        super.shutdown()
    }

    @Test
    public void testCustomFactoriesAndListenersCalledForMontereyNetworkCreations() {
        // Copy-on-write lists let listeners append from whichever thread starts the entity while
        // the test reads them.
        List brokersStarted = new CopyOnWriteArrayList()
        List venuesStarted = new CopyOnWriteArrayList()
        List actorsStarted = new CopyOnWriteArrayList()
        
        Closure brokerPostStartListener = { brokersStarted.add(it) }
        Closure venuePostStartListener = { venuesStarted.add(it) }
        Closure actorPostStartListener = { actorsStarted.add(it) }
        
        // One location with one broker and one venue, plus the single actor started under the pojo
        // strategy, means each listener should fire exactly once.
        createMonterey(
                initialNumVenuesPerLocation: 1, 
                initialNumBrokersPerLocation: 1, 
                brokerFactory: brokerFactory, 
                venueFactory: venueFactory, 
                brokerPostStartListener: brokerPostStartListener, 
                venuePostStartListener: venuePostStartListener, 
                actorPostStartListener: actorPostStartListener) {
            actors(defaultStrategy:"pojo") {
                type('example.qa.controllable.ControllableActor')
                start(type:'example.qa.controllable.ControllableActor', "myname")
            }
        }
        // The size checks below assume start has run every listener before it returns.
        app.start([loc])
        
        // Check listeners called for initial and pojo-strategy start actors
        Assert.assertEquals(brokersStarted.size(), 1)
        Assert.assertEquals(venuesStarted.size(), 1)
        Assert.assertEquals(actorsStarted.size(), 1)
        
        // Check things started are as expected
        Assert.assertEquals(brokersStarted as Set, montereyNetwork.getBrokers() as Set)
        Assert.assertEquals(venuesStarted as Set, montereyNetwork.getVenues() as Set)
        Assert.assertEquals(actorsStarted as Set, montereyNetwork.getActors().getMembers() as Set)
        
        // Check dynamically-started actor
        ActorRef ref2 = createControllableActor(venuesStarted.get(0).getVenueId())
        Assert.assertEquals(actorsStarted.size(), 2)
        Assert.assertEquals(actorsStarted.get(1).getActorRef(), ref2)
    }
    
    @Test
    public void testClusterListenersCalledForMontereyNetworkCreations() {
        List brokerClustersStarted = new CopyOnWriteArrayList()
        List venueClustersStarted = new CopyOnWriteArrayList()
        
        Closure brokerClusterPostStartListener = { brokerClustersStarted.add(it) }
        Closure venueClusterPostStartListener = { venueClustersStarted.add(it) }
        
        // Zero brokers and venues per location keeps the per-entity listeners out of this test.
        // With two locations, each fabric is expected to have two child clusters, hence the counts
        // of 2.
        createMonterey(
                initialNumVenuesPerLocation: 0, 
                initialNumBrokersPerLocation: 0, 
                brokerFactory: brokerFactory, 
                venueFactory: venueFactory, 
                brokerClusterPostStartListener: brokerClusterPostStartListener, 
                venueClusterPostStartListener: venueClusterPostStartListener) {
            // no actors
        }
        app.start([loc, loc2])
        
        // Check cluster listeners called
        Assert.assertEquals(brokerClustersStarted.size(), 2)
        Assert.assertEquals(venueClustersStarted.size(), 2)
        
        // Check listeners returning correct cluster
        Assert.assertEquals(brokerClustersStarted as Set, montereyNetwork.getBrokerFabric().getChildren() as Set)
        Assert.assertEquals(venueClustersStarted as Set, montereyNetwork.getVenueFabric().getChildren() as Set)
    }

    private ActorRef createControllableActor(String venueId) {
        // The random suffix gives each dynamically created actor its own name, distinct from
        // "myname".
        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', "actor-"+IdGenerator.makeRandomId(4))
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
}
