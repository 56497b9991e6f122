/*
 * Tests that a load-balancing policy spreads controllable actors' message load across the venues
 * of an in-memory Monterey network. Setup builds a network with two venues per location and puts
 * low and high thresholds on the network's config. Each test starts the app, creates actors in the
 * first venue and has a prodder command each actor to schedule sends to itself at a set rate. It
 * calls createPolicy either before or after that load exists. assertVenuesBalanced then polls
 * until the venue count and every venue's received rate match. shutdown suspends the policy, if
 * one was made, before the fixture tears down.
 */
package monterey.brooklyn

import static org.testng.Assert.assertEquals
import static org.testng.Assert.assertTrue

import brooklyn.config.ConfigKey
import brooklyn.entity.Group
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.policy.loadbalancing.BalanceableWorkerPool
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel
import brooklyn.policy.loadbalancing.ItemsInContainersGroup
import brooklyn.policy.loadbalancing.LoadBalancingPolicy
import brooklyn.test.TestUtils
import brooklyn.util.IdGenerator
import com.google.common.collect.Iterables
import example.qa.controllable.Commands
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class LoadBalancingInmemoryTest extends InmemoryFixture {

    /**
     * These bound the band a venue's rate should sit in, and the one-argument assertVenuesBalanced
     * checks against them inclusively.
     */
    final double lowThreshold = 10d
    final double highThreshold = 20d

    private BalanceableWorkerPool venuePool
    private LoadBalancingPolicy loadBalancingPolicy

    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        
        // Two venues by default; some tests override the count with setConfig before app.start.
        createMonterey(initialNumVenuesPerLocation:2) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy:'pojo')
        }
        
        AttributeSensor metric = Actor.AVG_MESSAGES_RECEIVED_PER_SECOND
        // The key names are the metric's name plus ".threshold.low" or ".threshold.high", set on
        // montereyNetwork rather than on any one entity.
        ConfigKey lowThresholdConfig = new BasicConfigKey<Double>(Double.class, metric.getName()+".threshold.low", "Load balancer policy threshold for under-utilized")
        ConfigKey highThresholdConfig = new BasicConfigKey<Double>(Double.class, metric.getName()+".threshold.high", "Load balancer policy threshold for over-utilized")
        
        montereyNetwork.setConfig(lowThresholdConfig, lowThreshold)
        montereyNetwork.setConfig(highThresholdConfig, highThreshold)
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // The field stays null when a test failed or ended before createPolicy ran.
        if (loadBalancingPolicy != null) {
            loadBalancingPolicy.suspend()
        }
        super.shutdown()
    }

    @Test(groups=["WIP"])
    public void testLoadbalancesExistingActorsAcrossTwoVenues() {
        app.start([loc])
        ActorProdder prodder = newProdder()
        
        List venues = montereyNetwork.getVenues()

        String venueId1 = venues.get(0).getVenueId()
        ActorRef ref1 = createControllableActor(venueId1)
        ActorRef ref2 = createControllableActor(venueId1)
        prodder.sendTo(ref1, Commands.ScheduleSendsCommand.toActor(ref1, 15))
        prodder.sendTo(ref2, Commands.ScheduleSendsCommand.toActor(ref2, 15))

        // This checks the state before balancing: venue 0 takes 2×15=30 per second (27 to 33
        // passes at precision 3), venue 1 takes none, and both actors are still in venueId1.
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT]) {
            double precision = 3
            assertEquals(venues.get(0).getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND), 15*2, precision)
            assertEquals(venues.get(1).getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND), 0, precision)
            assertEquals(montereyNetwork.getActor(ref1).venueId, venueId1)
            assertEquals(montereyNetwork.getActor(ref2).venueId, venueId1)
        }
        
        // The policy is added only after the load is steady, so it must move actors that already
        // exist.
        createPolicy()
        
        // 30 per second split over two venues gives 15 each, inside the 10 to 20 band.
        assertVenuesBalanced(2, 15)
    }
    
    @Test(groups=["WIP"])
    public void testLoadbalancesNewActorsAcrossVenues() {
        app.start([loc])
        ActorProdder prodder = newProdder()
        
        // Here the policy exists before any actor, so it balances actors as they gain load.
        createPolicy()

        String venueId1 = montereyNetwork.getVenues().get(0).getVenueId()
        ActorRef ref1 = createControllableActor(venueId1)
        ActorRef ref2 = createControllableActor(venueId1)
        prodder.sendTo(ref1, Commands.ScheduleSendsCommand.toActor(ref1, 15))
        prodder.sendTo(ref2, Commands.ScheduleSendsCommand.toActor(ref2, 15))

        assertVenuesBalanced(2, 15)
    }

    @Test(groups=["WIP"])
    public void testLoadbalancesActorsOntoNewVenue() {
        // This is set before app.start so that only one venue starts.
        montereyNetwork.setConfig(MontereyNetwork.INITIAL_NUM_VENUES_PER_LOCATION, 1)

        app.start([loc])
        
        createPolicy()
        
        String venueId1 = montereyNetwork.getVenues().get(0).getVenueId()
        ActorRef ref1 = createControllableActor(venueId1)
        ActorRef ref2 = createControllableActor(venueId1)
        ActorProdder prodder = newProdder()
        prodder.sendTo(ref1, Commands.ScheduleSendsCommand.toActor(ref1, 15))
        prodder.sendTo(ref2, Commands.ScheduleSendsCommand.toActor(ref2, 15))

        // With a single venue both actors stay put, so that venue carries 2×15=30 per second.
        assertVenuesBalanced(1, 30)

        // Growing the first venue cluster to two gives the policy a new container to move an actor
        // onto.
        Iterables.get(montereyNetwork.venueFabric.getChildren(), 0).resize(2)
        
        assertVenuesBalanced(2, 15)
    }
    
    @Test(groups=["WIP"])
    public void testLoadbalancesWhenVenueShutdown() {
        int numActors = 6
        int ratePerActor = 9

        // Three venues start, and the first cluster is later resized to two.
        montereyNetwork.setConfig(MontereyNetwork.INITIAL_NUM_VENUES_PER_LOCATION, 3)

        app.start([loc])
        ActorProdder prodder = newProdder()
        
        List venues = montereyNetwork.getVenues()

        String venueId1 = venues.get(0).getVenueId()
        createPolicy()

        for (int i = 0; i < numActors; i++) {
            ActorRef ref = createControllableActor(venueId1)
            prodder.sendTo(ref, Commands.ScheduleSendsCommand.toActor(ref, ratePerActor))
        }
        
        Collection clusters = montereyNetwork.getVenueFabric().getChildren()
        Iterables.get(clusters, 0).resize(2)
        
        // 6 actors × 9 = 54 per second, so each of the two venues should get 27.
        assertVenuesBalanced(2, (ratePerActor * numActors) / 2)
    }

    private void assertVenuesBalanced(final int numVenues, final double expectedVenueRate) {
        // With the fuzz, an expected 15 accepts rates from 10 to 20.
        final Double fuzzFactor = 5
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT]) {
            List venues = montereyNetwork.venues
            assertEquals(venues.size(), numVenues)
            
            // The full list goes into the failure message, so a failing venue can be seen against
            // the others.
            List<Double> venueRates = venues.collect { it.getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND) }
            
            for (double venueRate : venueRates) {
                assertEquals(venueRate, expectedVenueRate, fuzzFactor, "venueRates=$venueRates")
            }
        }
    }

    private void assertVenuesBalanced(final int numVenues) {
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT]) {
            List venues = montereyNetwork.venues
            assertEquals(venues.size(), numVenues)
            
            List venueRates = venues.collect { it.getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND) }
            
            for (double venueRate : venueRates) {
                assertTrue(venueRate >= lowThreshold, "venueRates=$venueRates")
                assertTrue(venueRate <= highThreshold, "venueRates=$venueRates")
            }
        }
    }

    private ActorRef createControllableActor(String venueId) {
        // A random 4-character suffix gives each actor a distinct name.
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+IdGenerator.makeRandomId(4))
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
    
    private void createPolicy() {
        // Pool model that also relocates the actor itself when the policy moves it
        DefaultBalanceablePoolModel balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model") {
            @Override public void moveItem(Actor item, Venue oldContainer, Venue newContainer) {
                // The super call updates the model's bookkeeping first, and the actor is then
                // physically moved to the new venue.
                super.moveItem(item, oldContainer, newContainer)
                item.move(newContainer)
            }
        }
        // Only the venue fabric's first child is used as the container group, so venues in any
        // other cluster are outside the pool.
        Group venueGroup = Iterables.get(montereyNetwork.getVenueFabric().getChildren(), 0)
        // This group tracks the actors held by the venues of venueGroup. It must be managed before
        // the pool uses it.
        ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(
                parent:montereyNetwork, 
                displayName:"actors in "+venueGroup.displayName)
        actorGroup.setContainers(venueGroup)
        app.managementContext.manage(actorGroup)
        venuePool = new BalanceableWorkerPool(
                parent:montereyNetwork)
        // Venues act as the pool's containers and actors as its movable items.
        venuePool.setContents(venueGroup, actorGroup)
        app.managementContext.manage(venuePool)
        loadBalancingPolicy = new LoadBalancingPolicy(
                name:"actor-balancer", 
                Actor.AVG_MESSAGES_RECEIVED_PER_SECOND,
                balanceablePoolModel)
        // The policy is kept in a field so shutdown can suspend it.
        venuePool.addPolicy(loadBalancingPolicy)
    }
}
