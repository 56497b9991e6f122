/*
 * Starts an in-memory network with one venue, attaches a load-balancing policy and an auto-scaling
 * policy to a pool of venues and their actors, then drives load through controllable actors and
 * waits for the venue count to change. The low and high thresholds are stored on the network in
 * setup under keys named after the per-second received-messages metric. createPolicies fills the
 * shared fields venuePool, loadBalancingPolicy and resizingPolicy, and shutdown suspends those
 * policies. Each test must call app.start before it reads venues or creates policies, because both
 * steps depend on the started network.
 */
package monterey.brooklyn

import brooklyn.config.ConfigKey
import brooklyn.entity.Group
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.policy.autoscaling.AutoScalerPolicy
import brooklyn.policy.loadbalancing.BalanceableWorkerPool
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel
import brooklyn.policy.loadbalancing.ItemsInContainersGroup
import brooklyn.policy.loadbalancing.LoadBalancingPolicy
import brooklyn.test.TestUtils
import brooklyn.util.IdGenerator
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.ScheduleSendsCommand
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class ResizingInmemoryTest extends InmemoryFixture {

    /**
     * The under- and over-utilised bounds for the actors' average messages received per second.
     * setup writes these onto the network config.
     */
    final double lowThreshold = 5d
    final double highThreshold = 20d

    /**
     * These fields stay null until createPolicies runs, so a test that fails earlier leaves them
     * unset.
     */
    private BalanceableWorkerPool venuePool
    private LoadBalancingPolicy loadBalancingPolicy
    private AutoScalerPolicy resizingPolicy

    @BeforeMethod(alwaysRun=true)
    @Override
    public void setup() {
        super.setup()
        // Both tests rely on starting from exactly one venue. The grow test counts up to three
        // from here, and the shrink test expects to fall back to one.
        createMonterey(initialNumVenuesPerLocation:1) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy:'pojo')
        }
        
        AttributeSensor metric = Actor.AVG_MESSAGES_RECEIVED_PER_SECOND
        // The key name is the metric's name with ".threshold.low" or ".threshold.high" appended,
        // so it stays tied to the same metric the balancer reads.
        ConfigKey lowThresholdConfig = new BasicConfigKey(Double.class, metric.getName()+".threshold.low", "Load balancer policy threshold for under-utilized")
        ConfigKey highThresholdConfig = new BasicConfigKey(Double.class, metric.getName()+".threshold.high", "Load balancer policy threshold for over-utilized")
        
        montereyNetwork.setConfig(lowThresholdConfig, lowThreshold)
        montereyNetwork.setConfig(highThresholdConfig, highThreshold)
    }
    
    @AfterMethod(alwaysRun=true)
    @Override
    public void shutdown() {
        // The policies are suspended before the fixture tears down, so they stop moving actors or
        // resizing the pool during teardown. The null checks cover tests that never reached
        // createPolicies.
        if (loadBalancingPolicy != null) loadBalancingPolicy.suspend()
        if (resizingPolicy != null) resizingPolicy.suspend()
        super.shutdown()
    }
    
    @Test(groups="WIP")
    public void testGrowVenuePool() {
        app.start([loc])
        ActorProdder prodder = newProdder()
        
        // Create a managed actor
        List venues = montereyNetwork.getVenues()
        String venueId1 = venues.get(0).getVenueId()
        ActorRef ref1 = createControllableActor(venueId1)
        // This first actor is loaded before the policies exist. The other two are created and
        // loaded only after the policies are attached.
        prodder.sendTo(ref1, ScheduleSendsCommand.toActor(ref1, 18))

        createPolicies()
        
        ActorRef ref2 = createControllableActor(venueId1)
        ActorRef ref3 = createControllableActor(venueId1)
        prodder.sendTo(ref2, ScheduleSendsCommand.toActor(ref2, 18))
        prodder.sendTo(ref3, ScheduleSendsCommand.toActor(ref3, 18))

        // The venue count is polled until it reaches three or TIMEOUT_MS runs out.
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            Assert.assertEquals(montereyNetwork.getVenues().size(), 3)
        }
    }
    
    @Test(groups="WIP")
    public void testShrinkVenuePoolWhenActorStopped() {
        app.start([loc])
        ActorProdder prodder = newProdder()
        List venues = montereyNetwork.getVenues()
        String venueId1 = venues.get(0).getVenueId()
        createPolicies()
        
        ActorRef ref1 = createControllableActor(venueId1)
        ActorRef ref2 = createControllableActor(venueId1)
        ActorRef ref3 = createControllableActor(venueId1)
        prodder.sendTo(ref1, ScheduleSendsCommand.toActor(ref1, 18))
        prodder.sendTo(ref2, ScheduleSendsCommand.toActor(ref2, 18))
        prodder.sendTo(ref3, ScheduleSendsCommand.toActor(ref3, 18))
        
        // wait for three venues
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            Assert.assertEquals(montereyNetwork.getVenues().size(), 3)
        }
        
        // stop all the actors, and expect to be back to one venue
        montereyNetwork.getActor(ref1).terminate()
        montereyNetwork.getActor(ref2).terminate()
        montereyNetwork.getActor(ref3).terminate()
        
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            Assert.assertEquals(montereyNetwork.getVenues().size(), 1)
        }
    }
    
    private ActorRef createControllableActor(String venueId) {
        // A random 4-character suffix keeps actor names distinct within a test.
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+IdGenerator.makeRandomId(4))
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }

    private void createPolicies() {
        // After the model's own bookkeeping, the override also moves the actual actor.
        DefaultBalanceablePoolModel balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model") {
            public void moveItem(Actor item, Venue oldContainer, Venue newContainer) {
                super.moveItem(item, oldContainer, newContainer)
                item.move(newContainer)
            }
        }
        
        // Create the policies
        Group venueGroup = Iterables.get(montereyNetwork.getVenueFabric().getChildren(), 0)
        ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(parent:montereyNetwork, displayName:"actors in "+venueGroup.displayName)
        actorGroup.setContainers(venueGroup)

        // The actor group is put under management before the pool uses it as its contents.
        app.managementContext.manage(actorGroup)
        
        venuePool = new BalanceableWorkerPool(parent:montereyNetwork)
        venuePool.setContents(venueGroup, actorGroup)
        app.managementContext.manage(venuePool)
        // The balancer reads the same metric that the threshold config keys are named after.
        loadBalancingPolicy = new LoadBalancingPolicy(name:"actor-balancer", Actor.AVG_MESSAGES_RECEIVED_PER_SECOND, balanceablePoolModel)
        resizingPolicy = new AutoScalerPolicy(name:"monterey-resizer", minPoolSize:1)
        // Both policies are attached to the same pool, so balancing and resizing act on one set of
        // venues and actors.
        venuePool.addPolicy(loadBalancingPolicy)
        venuePool.addPolicy(resizingPolicy)
    }
}
