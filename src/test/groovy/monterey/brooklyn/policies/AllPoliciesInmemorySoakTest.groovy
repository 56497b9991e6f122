/*
 * Soak-tests three kinds of policy running together on an in-memory network spread over several
 * simulated locations. The policies are a follow-the-sun policy over the whole venue fabric, plus
 * a load balancer and an auto-scaler on each location's venue cluster. Each cycle replaces some
 * movable actors and makes one location the busiest. Locked sender actors in every location are
 * told to send to every movable actor. The test then waits until all movable actors have gathered
 * in the busiest location, each cluster keeps at least one venue, and venue rates sit inside the
 * thresholds. The policy-building methods must run after the network has started, and the load
 * balancer must be created before the resizer, because the resizer attaches to the pool the
 * balancer creates.
 */
package monterey.brooklyn.policies

import brooklyn.config.ConfigKey
import brooklyn.entity.Group
import brooklyn.entity.basic.DynamicGroup
import brooklyn.entity.group.DynamicCluster
import brooklyn.entity.group.DynamicFabric
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.location.Location
import brooklyn.location.basic.SimulatedLocation
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.policy.Policy
import brooklyn.policy.autoscaling.AutoScalerPolicy
import brooklyn.policy.followthesun.DefaultFollowTheSunModel
import brooklyn.policy.followthesun.FollowTheSunParameters
import brooklyn.policy.followthesun.FollowTheSunPolicy
import brooklyn.policy.followthesun.FollowTheSunPool
import brooklyn.policy.loadbalancing.BalanceableWorkerPool
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel
import brooklyn.policy.loadbalancing.ItemsInContainersGroup
import brooklyn.policy.loadbalancing.LoadBalancingPolicy
import brooklyn.policy.loadbalancing.Movable
import brooklyn.test.TestUtils

import com.google.common.collect.HashMultimap
import com.google.common.collect.Iterables
import com.google.common.collect.Multimap

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.actor.ActorSpec.ActorMovability
import monterey.brooklyn.Actor
import monterey.brooklyn.LoadBalancingInmemorySoakTest
import monterey.brooklyn.Venue
import monterey.brooklyn.enricher.ActorAvgUsagePerSecEnricher
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder

import example.qa.controllable.Commands.CancelAllScheduledSendsCommand
import example.qa.controllable.Commands.CompositeCommand
import example.qa.controllable.Commands.ScheduleSendsCommand

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class AllPoliciesInmemorySoakTest extends InmemoryFixture {

    /**
     * Default time that each cycle's placement checks may keep retrying, carried into
     * RunConfig.timeout_ms.
     */
    public static int TIMEOUT_MS = 20*1000
    public static int SOAK_TIMEOUT_MS = 60*1000

    private static final Logger LOG = LoggerFactory.getLogger(AllPoliciesInmemorySoakTest.class)

    /**
     * The same sensor instance is given both to the usage enricher attached to every actor at
     * start and to the follow-the-sun policy.
     */
    AttributeSensor<Map> avgActorUsageSensor = new BasicAttributeSensor<Map>(Map.class, "monterey.actor.avgUsage", "avg usage")
    AttributeSensor avgActorLoadMetric = Actor.AVG_MESSAGES_RECEIVED_PER_SECOND
    /**
     * Both threshold keys are named from the load metric's name plus ".threshold.low" or
     * ".threshold.high", so they pair with the metric the load balancer is given; runTest sets
     * them on the network before start.
     */
    ConfigKey lowThresholdConfig = new BasicConfigKey<Double>(Double.class, avgActorLoadMetric.getName()+".threshold.low", "Load balancer policy threshold for under-utilized")
    ConfigKey highThresholdConfig = new BasicConfigKey<Double>(Double.class, avgActorLoadMetric.getName()+".threshold.high", "Load balancer policy threshold for over-utilized")
    
    /**
     * These bounds feed both the auto-scaler's pool size and the per-cycle check; with the maximum
     * at Integer.MAX_VALUE, the check in effect only requires at least one venue per cluster.
     */
    private final int minVenuesPerLocation = 1
    private final int maxVenuesPerLocation = Integer.MAX_VALUE
    
    private FollowTheSunPolicy followTheSunPolicy
    private FollowTheSunPool followTheSunPool
    private DefaultFollowTheSunModel<Venue, Actor> followTheSunModel
    private DefaultBalanceablePoolModel<Venue, Actor> balanceablePoolModel
    private BalanceableWorkerPool loadBalancingPool
    private List<LoadBalancingPolicy> loadBalancingPolicies
    private List<AutoScalerPolicy> resizingPolicies
    
    final Random random = new Random()

    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The policy lists are reset before each test so that shutdown can always iterate them,
        // even when a test fails before any policy is made.
        super.setup()
        loadBalancingPolicies = []
        resizingPolicies = []
    }

    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // Policies are suspended before the fixture tears the network down, so none reacts to
        // entities that are being stopped.
        if (followTheSunPolicy != null) followTheSunPolicy.suspend()
        for (Policy policy : loadBalancingPolicies) { policy.suspend() }
        for (Policy policy : resizingPolicies) { policy.suspend() }
        super.shutdown()
    }
    
    @Test(groups = "WIP")
    public void testQuick() {
        LOG.info("testQuick starting")
        
        final int avgPerActorInQuietLoc = 2
        final int avgPerActorInBusyLoc = 20
        
        RunConfig config = new RunConfig()
        config.numCycles = 1
        config.numLocations = 3
        config.numInitialVenuesPerLocation = 1
        config.numLockedActorsPerLocation = 1
        config.numMovableActors = 10
        config.numVenueStopsPerLocationPerCycle = 0
        config.numActorStopsPerCycle = 1
        config.lowThreshold = 20
        config.highThreshold = 40
        // Per-sender totals for ten movable actors: 20*10 = 200 msgs/s from each sender in the
        // busiest location and 2*10 = 20 from each sender elsewhere.
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc * config.numMovableActors
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc * config.numMovableActors
        runTest(config)
    }
        
    @Test(groups = ["WIP", "Integration", "Acceptance"])
    public void testSoak() {
        final int avgPerActorInQuietLoc = 2
        final int avgPerActorInBusyLoc = 20
        
        RunConfig config = new RunConfig()
        config.numCycles = 10
        config.numLocations = 3
        config.numInitialVenuesPerLocation = 1
        config.numLockedActorsPerLocation = 1
        config.numMovableActors = 10
        config.numVenueStopsPerLocationPerCycle = 0
        config.numActorStopsPerCycle = 1
        config.lowThreshold = 20
        config.highThreshold = 40
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc * config.numMovableActors
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc * config.numMovableActors
        runTest(config)
    }

    
    private void runTest(RunConfig config) {
        int numCycles = config.numCycles
        int numLocations = config.numLocations
        int numInitialVenuesPerLocation = config.numInitialVenuesPerLocation
        int numLockedActorsPerLocation = config.numLockedActorsPerLocation
        int numMovableActors = config.numMovableActors
        Double lowThreshold = config.lowThreshold
        Double highThreshold = config.highThreshold
        int totalRatePerSenderBusiestLocation = config.totalRatePerSenderBusiestLocation
        int totalRatePerSenderOtherLocations = config.totalRatePerSenderOtherLocations
        int numVenueStopsPerLocationPerCycle = config.numVenueStopsPerLocationPerCycle
        int numActorStopsPerCycle = config.numActorStopsPerCycle
        int timeout_ms = config.timeout_ms
        boolean verbose = config.verbose
        
        // locations holds the SimulatedLocations in creation order, and the cycle index selects
        // the busiest from it; lockedActors maps each location to the senders pinned there.
        List locations = new ArrayList()
        Map venueClusters = [:]
        Multimap lockedActors = new HashMultimap()
        List movableActors = new ArrayList()
        
        // Create the fabric and venues, and start the app
        for (int i in 1..numLocations) {
            // Locations are named loc1..locN; the names are what assertLocationHasAllActors
            // compares.
            String locName = "loc"+i
            Location loc = new SimulatedLocation(name: locName)
            locations.add(loc)
        }
        // The listener runs for each actor once it has started and attaches a usage enricher; the
        // closure declares an ActiveMQ broker and POJO actors.
        createMonterey(initialNumVenuesPerLocation: numInitialVenuesPerLocation, actorPostStartListener: {Actor actor ->
            actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgActorUsageSensor, 5000L))
        }) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy: "pojo")
        }
        // Message-source counting and both thresholds are set before app.start, so they are in
        // place when venues and policies start.
        montereyNetwork.setConfig(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, true)
        montereyNetwork.setConfig(lowThresholdConfig, lowThreshold)
        montereyNetwork.setConfig(highThresholdConfig, highThreshold)
        app.start(locations)

        // Create the policies
        createFollowTheSunPolicy()
        // The balancer must be created before the resizer, because createResizingPolicy looks up
        // the BalanceableWorkerPool that this call adds to each cluster.
        createLoadBalancingPolicy()
        createResizingPolicy()
        
        ActorProdder prodder = newProdder()

        // Create the locked and movable actors
        for (DynamicCluster venueCluster : montereyNetwork.getVenueClusters()) {
            // Each cluster is keyed by its first location, which the SimulatedLocation objects in
            // locations are expected to match when looked up below.
            Location loc = Iterables.get(venueCluster.getLocations(), 0)
            venueClusters.put(loc, venueCluster)
        }

        for (Location loc : locations) {
            String locName = loc.getName()
            for (int i in 1..numLockedActorsPerLocation) {
                // Every locked actor of a location is made IMMOVABLE in that cluster's first Venue
                // child, which is why the final check expects locked actors never to leave their
                // location.
                Venue venue = venueClusters.get(loc).ownedChildren.find { it instanceof Venue }
                ActorRef ref = createControllableActor(venue, "actor-locked-"+locName+"-"+i, ActorMovability.IMMOVABLE)
                lockedActors.put(loc, ref)
            }
        }
        for (int i in 1..numMovableActors) {
            Collection venues = montereyNetwork.getVenues()
            // Spreads movable actors round-robin starting at index 1; with 3 venues, actors 1, 2,
            // 3, 4 go to venues 1, 2, 0, 1.
            Venue venue = Iterables.get(venues, i % venues.size())
            ActorRef ref = createControllableActor(venue, "actor-movable-"+i)
            movableActors.add(ref)
        }
            
        // Get the rebalancing to happen by varying the sending rate and adding/removing venues
        for (int i = 1; i <= numCycles; i++) {
            // Each cycle picks a new busiest location, pushes new rates and resizes clusters, then
            // checks that the policies have converged before the next cycle starts.
            LOG.info("{}: cycle {} of {}", AllPoliciesInmemorySoakTest.simpleName, i, numCycles)
            
            // Stop some of the movable actors
            for (int j = 0; j < numActorStopsPerCycle; j++) {
                // The index is random, so the same slot may be replaced twice in one cycle; the
                // replacement keeps its list position so later loops and checks still see
                // numMovableActors actors.
                int actorIndex = random.nextInt(movableActors.size())
                Actor actorToStop = montereyNetwork.getActor(movableActors.get(actorIndex))
                actorToStop.terminate()
                
                // The terminated actor is unmanaged so that it leaves the groups the policies
                // watch.
                app.getManagementContext().unmanage(actorToStop)
                // Replacements always start in the first venue the network returns, leaving the
                // policies to move them to the busiest location.
                movableActors.set(actorIndex, createControllableActor(montereyNetwork.getVenues().get(0), "actor-movable-cycle"+i+"."+j))
            }
            
            // Work out where to send lots of data from, and send it!
            int locIndex = i % numLocations
            Location busiestLocation = locations.get(locIndex)
            
            // rates maps each sender to a map of target actor and rate; it is only read to build
            // the verbose failure message.
            Map rates = [:]
            for (Map.Entry entry : lockedActors.entries()) {
                Location loc = entry.getKey()
                ActorRef senderRef = entry.getValue()
                int rateFromLoc = (loc == busiestLocation) ? totalRatePerSenderBusiestLocation : totalRatePerSenderOtherLocations
                // The helper receives the target count, the sender's total, 0 and the high
                // threshold as an int; the result is indexed once per movable actor, so it must
                // hold at least movableActors.size() entries.
                List actorRates = LoadBalancingInmemorySoakTest.randomlyDivideLoad(movableActors.size(), rateFromLoc, 0, highThreshold.intValue())
                int count = 0
                
                Actor sender = montereyNetwork.getActor(senderRef)
                Map senderRates = [:]
                rates.put(sender, senderRates)
                
                List msgsToActor = []
                // Cancelling first means the previous cycle's schedules do not add to the new
                // rates; the cancel and every schedule go to the sender as one composite command.
                msgsToActor.add(new CancelAllScheduledSendsCommand())
                for (ActorRef targetActorRef : movableActors) {
                    Actor targetActor = montereyNetwork.getActor(targetActorRef)
                    int rate = actorRates.get(count++)
                    senderRates.put(targetActor, rate)
                    msgsToActor.add(ScheduleSendsCommand.toActor(targetActorRef, rate))
                }
                prodder.sendTo(senderRef, new CompositeCommand(msgsToActor))
            }
            
            // Stop and start some venues
            for (DynamicCluster venueCluster : venueClusters.values()) {
                int currentSize = venueCluster.getMembers().size()
                // Shrinks and then regrows each cluster to churn venues while keeping at least
                // one; e.g. 3 members with 1 stop go to 2, then back to 3. With 0 stops, as in
                // both tests, both resizes keep the same size.
                int downSize = Math.max(1, currentSize-numVenueStopsPerLocationPerCycle)  // leave at least one
                venueCluster.resize(downSize)
                venueCluster.resize(currentSize)
            }
            
            // Check that all is as expected
            try {
                // The closure is retried until every assertion in it passes or timeout_ms passes,
                // giving the policies time to move actors and resize.
                TestUtils.executeUntilSucceeds(timeout:timeout_ms) {
                    assertLocationHasAllActors(busiestLocation, movableActors)
                    assertNumVenuesPerLocationWithinRange(venueClusters.values(), minVenuesPerLocation, maxVenuesPerLocation)
                    assertVenuesWithinThresholds(venueClusters.values(), lowThreshold, highThreshold)
                }
                // Locked-actor placement is checked once, after convergence, not inside the retry
                // loop.
                assertActorsInExpectedLocations(lockedActors)
                
            } catch (AssertionError e) {
                // In verbose mode the failure is rethrown wrapped with per-venue rates, totals,
                // queue lengths, the item distribution as seen by the venues and by the
                // follow-the-sun model, and the sender rates from this cycle.
                if (verbose) {
                    List venues = montereyNetwork.getVenues()
                    List venueRates = venues.collect({it.getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND)})
                    List venueTotalSent = venues.collect({it.getAttribute(Venue.TOTAL_MESSAGES_SENT)})
                    List venueTotalReceived = venues.collect({it.getAttribute(Venue.TOTAL_MESSAGES_RECEIVED)})
                    List venueQueueLengths = venues.collect({it.getAttribute(Venue.QUEUE_LENGTH)})
                    List lockedActorsTotalReceived = lockedActors.values().collect {
                        Actor lockedActor = montereyNetwork.getActor(it)
                        return lockedActor.getAttribute(Actor.TOTAL_MESSAGES_RECEIVED)
                    }
                    List itemDistribution = venues.collect({it.getBalanceableItems()})
                    String modelItemDistribution = followTheSunModel.itemDistributionToString()
                    String errMsg = "busiestLocation="+busiestLocation+"; itemDistribution="+itemDistribution+"; model="+modelItemDistribution+"; venueRates="+venueRates+"; venueTotalSent="+venueTotalSent+"; venueTotalReceived="+venueTotalReceived+"; venueQueueLengths="+venueQueueLengths+"; senderRates="+rates
                    throw new RuntimeException(errMsg, e)
                } else {
                    throw e
                }
            }
        }
    }
    
    private void assertActorsInExpectedLocations(Multimap<Location, ActorRef> expected) {
        for (Map.Entry entry : expected.entries()) {
            Actor actor = montereyNetwork.getActor(entry.getValue())
            // The actor's Movable.CONTAINER attribute gives its current venue, and that venue's
            // first location is taken as the actor's location.
            Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER)
            Location loc = Iterables.get(venue.getLocations(), 0)
            Assert.assertEquals(loc, entry.getKey(), "actor "+actor)
        }
    }
    
    private void assertLocationHasAllActors(Location expectedLoc, List<ActorRef> expectedActors) {
        List actorLocs = expectedActors.collect {
            Actor actor = montereyNetwork.getActor(it)
            Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER)
            Collection locs = venue?.getLocations()
            // An actor with no container yet maps to null, so the assertion fails and is retried
            // instead of throwing a NullPointerException.
            return (venue != null) ? Iterables.get(venue.getLocations(), 0) : null
        }
        List actorLocNames = actorLocs.collect { it?.getName() }
        // Compares the list of location names against n copies of the expected name, so the
        // failure message shows which actors are elsewhere.
        Assert.assertEquals(actorLocNames, Collections.nCopies(expectedActors.size(), expectedLoc.getName()), "expectedActors="+expectedActors)
    }
    
    private void assertNumVenuesPerLocationWithinRange(Collection<DynamicCluster> venueClusters, int minVenuesPerLocation, int maxVenuesPerLocation) {
        for (DynamicCluster venueCluster : venueClusters) {
            // Counts only Venue children, since a cluster also owns non-venue children such as the
            // actor group and pool made in createLoadBalancingPolicy.
            int numVenues = venueCluster.ownedChildren.findAll { it instanceof Venue }.size()
            assertOrdered(venueCluster.getDisplayName()+" size", minVenuesPerLocation, numVenues, maxVenuesPerLocation)
        }
    }
    
    private void assertVenuesWithinThresholds(Collection<DynamicCluster> venueClusters, double lowThreshold, double highThreshold) {
        for (DynamicCluster venueCluster : venueClusters) {
            Collection venues = venueCluster.ownedChildren.findAll { it instanceof Venue }
            // Allows a margin of max(3, high/10); with high 40 the margin is 4, so rates must lie
            // within [16, 44].
            double fuzzFactor = Math.max(3, highThreshold/10)
            for (Venue venue : venues) {
                String venueId = venue.getVenueId()
                Double venueRate = venue.getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND)
                // A cluster with a single venue has no lower bound, because load cannot be spread
                // onto another venue; the lower bound is also never below 0.
                double minAcceptable = Math.max(0, (venues.size() > 1) ? lowThreshold - fuzzFactor : 0)
                assertOrdered("venueId="+venueId+" in "+venueCluster.getDisplayName(), minAcceptable, venueRate, highThreshold + fuzzFactor)
            }
        }
    }
    
    /**
     * Actors default to MOVABLE; locked actors pass IMMOVABLE explicitly.
     */
    private ActorRef createControllableActor(Venue venue, String displayName, ActorMovability movability=ActorMovability.MOVABLE) {
        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', displayName, "descr", [:], movability)
        return montereyNetwork.createActorInVenue(actorSpec, venue.getVenueId())
    }

    private void createFollowTheSunPolicy() {
        DynamicFabric venueFabric = montereyNetwork.getVenueFabric()
        
        // The model subclass first updates its own bookkeeping and then calls Movable.move on the
        // actor, so the policy's decisions really relocate it.
        followTheSunModel = new DefaultFollowTheSunModel<Venue, Actor>("followTheSun-model") {
                @Override public void moveItem(Actor item, Venue newContainer) {
                    super.moveItem(item, newContainer)
                    item.move(newContainer)
                }
            }
        
        // The group collects Venue entities under the venue fabric and must be managed before the
        // follow-the-sun pool uses it as its containers.
        DynamicGroup venueGroup = new DynamicGroup(owner:venueFabric, displayName:"Monterey Venues")
        venueGroup.setEntityFilter({ it instanceof Venue })
        app.managementContext.manage(venueGroup)
        Group actorGroup = montereyNetwork.getActors()
        FollowTheSunPool followTheSunPool = new FollowTheSunPool(owner:venueFabric)
        followTheSunPool.setContents(venueGroup, actorGroup)
        app.managementContext.manage(followTheSunPool)
        
        // The policy compares actors' avgActorUsageSensor values across venues using default
        // parameters and is added to a pool spanning all locations, unlike the per-cluster
        // balancer.
        followTheSunPolicy = new FollowTheSunPolicy(name:"actor-follow-the-sun", avgActorUsageSensor, followTheSunModel, FollowTheSunParameters.newDefault())
        followTheSunPool.addPolicy(followTheSunPolicy)
    }
    
    private void createLoadBalancingPolicy() {
        // The load-balancing policy, for moving actors from an overloaded to an under-loaded venue
        for (DynamicCluster venueCluster : montereyNetwork.getVenueClusters()) {
            // A new model is made for each cluster; the field keeps only the one for the last
            // cluster. Its moveItem likewise performs the real move after updating the model.
            balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model") {
                @Override public void moveItem(Actor item, Venue oldContainer, Venue newContainer) {
                    super.moveItem(item, oldContainer, newContainer)
                    item.move(newContainer)
                }
            }
            
            Group venueGroup = venueCluster
            // The actor group tracks the items held by this cluster's venues, so each balancer
            // only moves actors between venues of one location.
            ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(owner:venueCluster, displayName:"actors in "+venueGroup.displayName)
            actorGroup.setContainers(venueGroup)
            app.managementContext.manage(actorGroup)
            
            // Owned by the cluster, which is how createResizingPolicy finds it again.
            BalanceableWorkerPool loadBalancingPool = new BalanceableWorkerPool(owner:venueCluster)
            loadBalancingPool.setContents(venueGroup, actorGroup)
            app.managementContext.manage(loadBalancingPool)
            
            LoadBalancingPolicy loadBalancingPolicy = new LoadBalancingPolicy(name:"actor-balancer", avgActorLoadMetric, balanceablePoolModel)
            loadBalancingPool.addPolicy(loadBalancingPolicy)
            loadBalancingPolicies.add(loadBalancingPolicy)
        }
    }
    
    private void createResizingPolicy() {
        for (DynamicCluster venueCluster : montereyNetwork.getVenueClusters()) {
            // Relies on createLoadBalancingPolicy having already added one BalanceableWorkerPool
            // per cluster; otherwise find returns null and addPolicy throws.
            loadBalancingPool = venueCluster.getOwnedChildren().find { it instanceof BalanceableWorkerPool }
            // Sized by the same bounds that assertNumVenuesPerLocationWithinRange checks.
            AutoScalerPolicy resizingPolicy = new AutoScalerPolicy(name:"monterey-resizer", minPoolSize:minVenuesPerLocation, maxPoolSize:maxVenuesPerLocation)
            loadBalancingPool.addPolicy(resizingPolicy)
            resizingPolicies.add(resizingPolicy)
        }
    }

    /**
     * Asserts that the values never decrease; starting from negative infinity, the first value
     * always passes, and the failure message lists every value.
     */
    private static void assertOrdered(String errMsg, double... vals) {
        double prev = Double.NEGATIVE_INFINITY
        for (double val : vals) {
            Assert.assertTrue(val >= prev, ((errMsg != null) ? errMsg+": " : "")+Arrays.asList(vals))
            prev = val
        }
    }

    /**
     * Adds each number to a Double total using Groovy arithmetic; an empty iterable gives 0.
     */
    private static double sum(Iterable<? extends Number> vals) {
        Double total = 0
        for (Number val : vals) {
            total += val
        }
        return total
    }
    
    /**
     * Defaults for one run; each test overrides most fields, and verbose is true unless changed,
     * so failures are wrapped with diagnostics.
     */
    private static class RunConfig {
        int numCycles = 1
        int numLocations = 3
        int numInitialVenuesPerLocation = 1
        int numLockedActorsPerLocation = 1
        int numMovableActors = 5
        int numVenueStopsPerLocationPerCycle = 0
        int numActorStopsPerCycle = 0
        double lowThreshold = 20d
        double highThreshold = 40d
        int totalRatePerSenderBusiestLocation = 50
        int totalRatePerSenderOtherLocations = 5
        int timeout_ms = TIMEOUT_MS
        boolean verbose = true
    }
}
