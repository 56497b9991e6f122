/*
 * Soak-tests a load-balancing policy on an in-memory Monterey network, where each test fills a
 * RunConfig and calls runLoadBalancingSoakTest. That method starts brokers and venues and sets low
 * and high thresholds on the network. It then wires a pool model, an actor group, a worker pool
 * and a policy, and creates every actor in the first venue. Each cycle replaces random actors,
 * gives them randomly divided message rates through a prodder, and shrinks then regrows the venue
 * cluster. It then polls until every venue's rate sits within the thresholds plus a fuzz margin
 * and the venue total matches the actor total.
 */
package monterey.brooklyn

import brooklyn.config.ConfigKey
import brooklyn.entity.Group
import brooklyn.entity.group.DynamicCluster
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.policy.loadbalancing.BalanceableWorkerPool
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel
import brooklyn.policy.loadbalancing.ItemsInContainersGroup
import brooklyn.policy.loadbalancing.LoadBalancingPolicy
import brooklyn.test.TestUtils
import brooklyn.util.text.Identifiers
import com.google.common.collect.Iterables
import example.qa.controllable.Commands
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class LoadBalancingInmemorySoakTest extends InmemoryFixture {

    public static int SOAK_TIMEOUT_MS = 60*1000

    private static final Logger LOG = LoggerFactory.getLogger(LoadBalancingInmemorySoakTest.class)
    
    /**
     * Held in a field so shutdown can suspend it; it stays null if a test fails before the policy
     * is built.
     */
    private LoadBalancingPolicy balancingPolicy
    private BalanceableWorkerPool venuePool

    /**
     * One unseeded Random is shared by actor selection, load division and getRandom, so runs are
     * not repeatable.
     */
    private static final Random random = new Random()

    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // Suspending first stops the policy from moving actors while super.shutdown tears the
        // network down.
        if (balancingPolicy != null) balancingPolicy.suspend()
        super.shutdown()
    }

    @Test(groups=["WIP"])
    public void testLoadbalancesQuickTest() {
        RunConfig config = new RunConfig()
        config.numCycles = 1
        config.numVenues = 3
        config.numActors = 3
        config.lowThreshold = 20
        config.highThreshold = 40
        config.numVenueStopsPerCycle = 1
        config.numActorStopsPerCycle = 1
        // Aims the total load just under what all venues hold at the high threshold, e.g. 3 *
        // (0.95*40) = 114, so a spread inside the thresholds exists; the int field truncates any
        // fraction.
        config.totalRate = config.numVenues * (0.95*config.highThreshold)
        
        runLoadBalancingSoakTest(config)
    }
    
    @Test(groups=["WIP"])
    public void testLoadbalancesManyActorsQuickTest() {
        RunConfig config = new RunConfig()
        config.numCycles = 1
        config.numVenues = 3
        config.numActors = 30
        config.lowThreshold = 40
        config.highThreshold = 80
        config.numVenueStopsPerCycle = 1
        config.numActorStopsPerCycle = 1
        config.totalRate = config.numVenues * (0.95*config.highThreshold)
        config.timeout_ms = SOAK_TIMEOUT_MS

        runLoadBalancingSoakTest(config)
    }

    @Test(groups=["Acceptance", "Integration", "WIP"])
    public void testLoadbalancesManyActorsSoakTest() {
        RunConfig config = new RunConfig()
        config.numCycles = 10
        config.numVenues = 3
        config.numActors = 30
        config.lowThreshold = 40
        config.highThreshold = 80
        config.numVenueStopsPerCycle = 2
        config.numActorStopsPerCycle = 10
        config.totalRate = config.numVenues * (0.95*config.highThreshold)
        config.timeout_ms = SOAK_TIMEOUT_MS

        runLoadBalancingSoakTest(config)
    }

    @Test(groups=["Acceptance", "Integration", "WIP"])
    public void testLoadbalancesSoakTest() {
        RunConfig config = new RunConfig()
        config.numCycles = 10
        config.numVenues = 3
        config.numActors = 3
        config.lowThreshold = 20
        config.highThreshold = 40
        config.numVenueStopsPerCycle = 2
        config.numActorStopsPerCycle = 2
        config.totalRate = config.numVenues * (0.95*config.highThreshold)
        config.timeout_ms = SOAK_TIMEOUT_MS

        runLoadBalancingSoakTest(config)
    }
    
    private void runLoadBalancingSoakTest(RunConfig config) {
        final int numCycles = config.numCycles
        final Integer numVenues = config.numVenues
        final int numActors = config.numActors
        final Double lowThreshold = config.lowThreshold
        final Double highThreshold = config.highThreshold
        final int totalRate = config.totalRate
        final int numVenueStopsPerCycle = config.numVenueStopsPerCycle
        final int numActorStopsPerCycle = config.numActorStopsPerCycle
        final long timeout_ms = config.timeout_ms
        
        // Venue count comes from the config; the closure adds ActiveMQ brokers and the pojo actor
        // strategy.
        createMonterey(initialNumVenuesPerLocation: numVenues) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy: "pojo")
        }
        
        AttributeSensor metric = Actor.MESSAGES_RECEIVED_PER_SECOND
        // Key names are the sensor name plus ".threshold.low" or ".threshold.high"; both are set
        // on the network before app.start.
        ConfigKey lowThresholdConfig = new BasicConfigKey<Double>(Double.class, metric.getName() + ".threshold.low", "Load balancer policy threshold for under-utilized")
        ConfigKey highThresholdConfig = new BasicConfigKey<Double>(Double.class, metric.getName() + ".threshold.high", "Load balancer policy threshold for over-utilized")
        montereyNetwork.setConfig(lowThresholdConfig, lowThreshold)
        montereyNetwork.setConfig(highThresholdConfig, highThreshold)
        
        app.start([loc])

        // Same first child of the venue fabric as venueGroup below, used here for resizing.
        DynamicCluster venueCluster = Iterables.get(montereyNetwork.venueFabric.getChildren(), 0)

        String venueId1 = montereyNetwork.getVenues().get(0).getVenueId()
        List refs = new ArrayList()
        
        // Overrides moveItem so the model's bookkeeping is updated first and the actor is then
        // actually moved, keeping model and network in step.
        DefaultBalanceablePoolModel balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model") {
            // Also moves the actor itself when the model moves it
            public void moveItem(Actor item, Venue oldContainer, Venue newContainer) {
                super.moveItem(item, oldContainer, newContainer)
                item.move(newContainer)
            }
        }
        Group venueGroup = Iterables.get(montereyNetwork.getVenueFabric().getChildren(), 0)
        // Tracks the actors held by the venues of venueGroup; it must be managed before the pool
        // uses it.
        ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(parent:montereyNetwork, displayName:"actors in "+venueGroup.displayName)
        actorGroup.setContainers(venueGroup)
        app.managementContext.manage(actorGroup)
        
        venuePool = new BalanceableWorkerPool(parent:montereyNetwork)
        // Venues are the pool's containers and the tracked actors its items; the policy attached
        // below balances on the messages-per-second sensor.
        venuePool.setContents(venueGroup, actorGroup)
        app.managementContext.manage(venuePool)
        balancingPolicy = new LoadBalancingPolicy(name:"actor-balancer", 
                Actor.MESSAGES_RECEIVED_PER_SECOND, balanceablePoolModel)

        venuePool.addPolicy(balancingPolicy)
        
        // All actors start in one venue, so only the policy can spread the load.
        for (int i = 0; i < numActors; i++) {
            refs.add(createControllableActor(venueId1))
        }
        ActorProdder prodder = newProdder()
        
        for (int i = 0; i < numCycles; i++) {
            LOG.info("{}: cycle {}", LoadBalancingInmemorySoakTest.class.getSimpleName(), i)
            
            // Stop/replace some actors
            for (int j = 0; j < numActorStopsPerCycle; j++) {
                // Indices may repeat within a cycle, so one slot can be replaced more than once;
                // replacements go into whichever venue is now first.
                int actorIndex = random.nextInt(numActors)
                Actor actorToStop = montereyNetwork.getActor(refs.get(actorIndex))
                actorToStop.terminate()
                app.getManagementContext().unmanage(actorToStop)
                refs.set(actorIndex, createControllableActor(montereyNetwork.getVenues().get(0).venueId))
            }

            // Force actors to produce a certain volume of work - distribution is not even
            List actorRates = randomlyDivideLoad(numActors, totalRate, 0, highThreshold.intValue())
            
            for (int j = 0; j < numActors; j++) {
                ActorRef ref = refs.get(j)
                // Cancelling earlier schedules before adding the new one keeps an actor's rate
                // from piling up across cycles.
                prodder.sendTo(ref, new Commands.CancelAllScheduledSendsCommand())
                prodder.sendTo(ref, Commands.ScheduleSendsCommand.toActor(ref, actorRates.get(j)))
            }

            // Stop/replace some venues
            venueCluster.resize(numVenues-numVenueStopsPerCycle)
            // Shrinking then regrowing swaps venues out, so the actors must be spread again over
            // the new set.
            venueCluster.resize(numVenues)

            // Retries the closure until every assertion passes or timeout_ms runs out.
            TestUtils.executeUntilSucceeds(timeout:timeout_ms) {
                // Tolerance for metric lag, e.g. max(3, 40/10) = 4 and max(3, 80/10) = 8.
                double fuzzFactor = Math.max(3, highThreshold/10)
                List venues = montereyNetwork.getVenues()
                List venueRates = venues.collect { it.getAttribute(Venue.MESSAGES_RECEIVED_PER_SECOND) }
                List itemDistribution = venues.collect { it.getBalanceableItems() }
                String modelItemDistribution = modelItemDistributionToString(balanceablePoolModel)
                String errMsg = "venueRates=$venueRates; actorRates=$actorRates; itemDistribution=$itemDistribution; model=$modelItemDistribution"
                Assert.assertEquals(venues.size(), numVenues)
                // The summed tolerance grows with the venue count: 8*3 = 24 for the many-actor
                // runs.
                Assert.assertEquals(sum(venueRates), sum(actorRates), fuzzFactor*numVenues, errMsg)
                for (double venueRate in venueRates) {
                    // Each venue must land in [low-fuzz, high+fuzz], e.g. [32, 88] for thresholds
                    // 40 and 80.
                    Assert.assertTrue(venueRate >= lowThreshold-fuzzFactor, errMsg)
                    Assert.assertTrue(venueRate <= highThreshold+fuzzFactor, errMsg)
                }
            }
        }
    }

    private ActorRef createControllableActor(String venueId) {
        // A random four-character id keeps replacement actors' names apart.
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+Identifiers.makeRandomId(4))
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }

    /**
     * Creates a list of loads for the items, that randomly divides up the given load between the 
     * items. 
     */
    public static List<Integer> randomlyDivideLoad(int numItems, int totalLoad, int min, int max) {
        // Each item gets the fair share of what is left, plus noise and a position-based skew, and
        // is then clamped.
        List result = new ArrayList(numItems)
        int totalRemaining = totalLoad
        int variance = 3
        int skew = 3
        
        for (int i = 0; i < numItems; i++) {
            int itemsRemaining = numItems - i
            // Groovy division gives a decimal that truncates on assignment, e.g. 114/3 = 38.
            int itemFairShare = totalRemaining/itemsRemaining
            // i/numItems is decimal in Groovy, so the factor runs from -1 at the first item toward
            // just under +1 at the last.
            double skewFactor = ((double)(i/numItems) * 2) - 1
            // Truncated to int: with factor -1 this gives 0, -1 or -2, so early items lean low and
            // later ones high.
            int itemSkew = random.nextInt(skew) * skewFactor
            // Noise is nextInt(6)-3, in [-3, 2]; e.g. a fair share of 38 with skew -2 can give 33
            // to 38.
            int itemLoad = itemFairShare + (random.nextInt(variance*2)-variance) + itemSkew
            itemLoad = Math.max(min, itemLoad)
            // Capping at totalRemaining keeps the sum within totalLoad, and min 0 stops it going
            // negative; load cut by the max cap is never reassigned, so the sum can fall short.
            itemLoad = Math.min(totalRemaining, itemLoad)
            itemLoad = Math.min(max, itemLoad)
            result.add(itemLoad)
            totalRemaining -= itemLoad
        }
        
        // A random reverse keeps the low-skewed items from always being first.
        if (random.nextBoolean())
            Collections.reverse(result)
        
        Assert.assertTrue(sum(result) <= totalLoad, "totalLoad=${totalLoad}; result=${result}")
        return result
    }
    
    private String modelItemDistributionToString(DefaultBalanceablePoolModel model) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream()
        // Dumps the model into a memory buffer and decodes it with the platform charset for
        // assertion messages.
        model.dumpItemDistribution(new PrintStream(baos))
        return new String(baos.toByteArray())
    }
    
    /**
     * Accumulates into a Double starting at 0, so it also adds the Integer actor rates and returns
     * 0 when empty.
     */
    private static double sum(Iterable<Double> vals) {
        Double total = 0
        vals.each { total += it }
        return total
    }
    
    public static final Random getRandom() {
        // Exposes the shared Random so other code draws from the same sequence.
        return random
    }
    
    /**
     * Defaults for a run; each test overrides only what it changes.
     */
    private static class RunConfig {
        int numCycles = 1
        int numVenues = 5
        int numActors = 5
        double lowThreshold = 200
        double highThreshold = 300
        /**
         * Computed once from the default highThreshold (5 * 285 = 1425); changing highThreshold
         * later does not update it, so tests set totalRate themselves.
         */
        int totalRate = 5 * (0.95*highThreshold)
        int numVenueStopsPerCycle = 1
        int numActorStopsPerCycle = 1
        /**
         * Defaults to the fixture's own timeout unless a test sets it.
         */
        long timeout_ms = InmemoryFixture.TIMEOUT_MS
    }
}
