/*
 * Soak-tests a follow-the-sun policy on a simulated Monterey network with one venue cluster per
 * location and an ActiveMQ broker. runTest drives everything: it starts the network, installs the
 * policy through createFollowTheSunPolicy, and creates immovable and movable actors through
 * createControllableActor. Then, in each cycle, it replaces some movable actors and reschedules
 * message sends so that one location's senders are busiest. Finally it waits until every movable
 * actor sits in that location while the immovable ones stay put. The policy must be created after
 * app.start, because it needs the venue fabric and actor group. The followTheSunPolicy and
 * followTheSunModel fields it sets are read again by shutdown and the verbose failure report.
 */
package monterey.brooklyn.policies

import brooklyn.entity.Group
import brooklyn.entity.basic.DynamicGroup
import brooklyn.entity.group.DynamicCluster
import brooklyn.entity.group.DynamicFabric
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.location.Location
import brooklyn.location.basic.SimulatedLocation
import brooklyn.policy.followthesun.DefaultFollowTheSunModel
import brooklyn.policy.followthesun.FollowTheSunParameters
import brooklyn.policy.followthesun.FollowTheSunPolicy
import brooklyn.policy.followthesun.FollowTheSunPool
import brooklyn.policy.loadbalancing.Movable
import brooklyn.test.TestUtils

import com.google.common.collect.HashMultimap
import com.google.common.collect.Iterables
import com.google.common.collect.Multimap

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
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

import brooklyn.entity.messaging.activemq.ActiveMQBroker

/**
 * Tests the follow-the-sun policy, with many venues and actors.
 */
public class FollowTheSunInmemorySoakTest extends InmemoryFixture {

    /**
     * Default per-cycle wait for actors to converge, copied into RunConfig.timeout_ms.
     */
    public static int TIMEOUT_MS = 20*1000;
    public static int SOAK_TIMEOUT_MS = 60*1000;

    private static final Logger LOG = LoggerFactory.getLogger(FollowTheSunInmemorySoakTest.class);

    /**
     * Each actor's enricher publishes to this sensor, and the same sensor is handed to the policy
     * as its usage input.
     */
    AttributeSensor<Map> avgActorUsageSensor = new BasicAttributeSensor<Map>(Map.class, "monterey.actor.avgUsage", "avg usage");
    
    private FollowTheSunPolicy followTheSunPolicy
    private FollowTheSunPool followTheSunPool
    /**
     * Set by createFollowTheSunPolicy; its item distribution is printed when a verbose cycle
     * fails.
     */
    private DefaultFollowTheSunModel<Venue,Actor> followTheSunModel
    
    /**
     * Unseeded, so which movable actors get replaced differs between runs.
     */
    final Random random = new Random()
    
    @BeforeMethod(alwaysRun=true)
    @Override
    public void setup() {
        super.setup();
    }
    
    @AfterMethod(alwaysRun=true)
    @Override
    public void shutdown() {
        // Still null if the test failed before createFollowTheSunPolicy ran.
        if (followTheSunPolicy != null) followTheSunPolicy.suspend()
        super.shutdown();
    }
    
    @Test
    public void testFollowTheSunQuickTest() {
        // Busiest-location senders get 20*3=60 msgs/sec in total, about 20 per movable actor; the
        // others get 2*3=6.
        int avgPerActorInQuietLoc = 2;
        int avgPerActorInBusyLoc = 20;
        RunConfig config = new RunConfig()
        config.numCycles = 1
        config.numLocations = 3
        config.numInitialVenuesPerLocation = 1
        config.numLockedActorsPerLocation = 1
        config.numMovableActors = 3
        config.numVenueStopsPerLocationPerCycle = 0
        config.numActorStopsPerCycle = 1
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc*config.numMovableActors
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc*config.numMovableActors
        runTest(config);
    }

    /**
     * Same load shape as the quick test, but over 100 cycles, so the busiest location rotates
     * about 33 times through each of the 3 locations.
     */
    @Test(groups=["Integration", "Acceptance"])
    public void testFollowTheSunSoakTest() {
        int avgPerActorInQuietLoc = 2;
        int avgPerActorInBusyLoc = 20;
        RunConfig config = new RunConfig()
        config.numCycles = 100
        config.numLocations = 3
        config.numInitialVenuesPerLocation = 1
        config.numLockedActorsPerLocation = 1
        config.numMovableActors = 3
        config.numVenueStopsPerLocationPerCycle = 0
        config.numActorStopsPerCycle = 1
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc*config.numMovableActors
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc*config.numMovableActors
        runTest(config);
    }

    private void runTest(RunConfig config) {
        int numCycles = config.numCycles
        int numLocations = config.numLocations
        int numInitialVenuesPerLocation = config.numInitialVenuesPerLocation
        int numLockedActorsPerLocation = config.numLockedActorsPerLocation
        int numMovableActors = config.numMovableActors
        double lowThreshold = config.lowThreshold
        double highThreshold = config.highThreshold
        int totalRatePerSenderBusiestLocation = config.totalRatePerSenderBusiestLocation
        int totalRatePerSenderOtherLocations = config.totalRatePerSenderOtherLocations
        int numVenueStopsPerLocationPerCycle = config.numVenueStopsPerLocationPerCycle
        int numActorStopsPerCycle = config.numActorStopsPerCycle
        int timeout_ms = config.timeout_ms
        boolean verbose = config.verbose
            
        List<Location> locations = new ArrayList<Location>();
        Map<Location, DynamicCluster> venueClusters = [:];
        Multimap<Location, ActorRef> lockedActors = new HashMultimap<Location, ActorRef>();
        List<ActorRef> movableActors = new ArrayList<ActorRef>();

        // The inclusive range yields loc1..locN, the names assertLocationHasAllActors compares
        // against.
        for (int i in 1..numLocations) {
            String locName = "loc"+i;
            Location loc = new SimulatedLocation(name:locName);
            locations.add(loc);
        }
        // Runs for every actor that starts, including replacements created in later cycles, so
        // each one reports usage.
        Closure actorPostStartListener = { Actor actor ->
            actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgActorUsageSensor, 5000L));
        }
        createMonterey(
                initialNumVenuesPerLocation: numInitialVenuesPerLocation,
                actorPostStartListener: actorPostStartListener) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy: "pojo")
        }
        // Set before app.start so the setting is in place when the venues start.
        montereyNetwork.setConfig(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, true);
        app.start(locations);

        createFollowTheSunPolicy();
        ActorProdder prodder = newProdder();

        // Keys each cluster by its first location; a second cluster in the same location would
        // overwrite the first.
        for (DynamicCluster venueCluster : montereyNetwork.getVenueClusters()) {
            Location loc = Iterables.get(venueCluster.getLocations(), 0);
            venueClusters.put(loc, venueCluster);
        }
        
        // Create locked actors
        for (Location loc : locations) {
            String locName = loc.getName();
            for (int i in 1..numLockedActorsPerLocation) {
                // Takes the first Venue child, so with several locked actors per location they all
                // share one venue.
                Venue venue = venueClusters.get(loc).ownedChildren.find({ it instanceof Venue });
                ActorRef ref = createControllableActor(venue, "actor-locked-${locName}-${i}", ActorSpec.ActorMovability.IMMOVABLE);
                lockedActors.put(loc, ref);
            }
        }
        
        // Create movable actors - round-robin between the venues
        for (int i in 1..numMovableActors) {
            Collection<Venue> venues = montereyNetwork.getVenues()
            // Indexing by i%size starting at i=1 means that with 3 venues and 3 actors the venue
            // indices used are 1, 2, 0.
            Venue venue = Iterables.get(venues, (i%venues.size()));
            ActorRef ref = createControllableActor(venue, "actor-movable-${i}");
            movableActors.add(ref);
        }
        
        // Go through each cycle, moving actors and changing the message sending-rates
        for (int cycle = 0; cycle < numCycles; cycle++) {
            LOG.info("{}: cycle {} of {}", FollowTheSunInmemorySoakTest.class.getSimpleName(), cycle, numCycles);
            
            // stop moveable actors
            for (int j = 0; j < numActorStopsPerCycle; j++) {
                // Picks a random slot; the same slot may be hit twice in one cycle.
                int actorIndex = random.nextInt(movableActors.size())
                Actor actorToStop = montereyNetwork.getActor(movableActors.get(actorIndex));
                // Terminated and unmanaged before the replacement is created.
                actorToStop.terminate();
                app.getManagementContext().unmanage(actorToStop);
                // The replacement keeps the list size fixed and always starts in the first venue,
                // which may not be in the busiest location, so the policy has to move it.
                movableActors.set(actorIndex, createControllableActor(montereyNetwork.getVenues().get(0), "actor-movable-cycle${cycle}.${j}"));
            }
            
            // Modify the sending-rates of each actor to the actors
            int locIndex = cycle%numLocations
            Location busiestLocation = locations.get(locIndex);
            // Only used to build the verbose failure message.
            Map<Actor, Map<Actor, Integer>> rates = [:]
            
            for (Map.Entry<Location, ActorRef> entry : lockedActors.entries()) {
                Location loc = entry.getKey()
                ActorRef senderRef = entry.getValue()
                int rateFromLoc = (loc == busiestLocation) ? totalRatePerSenderBusiestLocation : totalRatePerSenderOtherLocations;
                // The returned list is consumed in step with movableActors below, so it must hold
                // one entry per movable actor.
                List<Integer> actorRates = LoadBalancingInmemorySoakTest.randomlyDivideLoad(movableActors.size(), rateFromLoc, 0, (int) highThreshold)
                int count = 0

                Actor sender = montereyNetwork.getActor(senderRef)
                Map<Actor, Integer> senderRates = [:]
                rates.put(sender, senderRates)
                List msgsToActor = []
                // Goes first in the composite so the previous cycle's scheduled sends are dropped
                // before the new rates start; otherwise rates would pile up across cycles.
                msgsToActor.add(new CancelAllScheduledSendsCommand())
                for (ActorRef targetActorRef : movableActors) {
                    Actor targetActor = montereyNetwork.getActor(targetActorRef)
                    int rate = actorRates.get(count++);
                    senderRates.put(targetActor, rate);
                    msgsToActor.add(ScheduleSendsCommand.toActor(targetActorRef, rate))
                }
                // One composite command per locked sender, so cancel and reschedule arrive
                // together.
                prodder.sendTo(senderRef, new CompositeCommand(msgsToActor));
            }
            
            // Quickly start/stop venues in each location
            for (DynamicCluster venueCluster : venueClusters.values()) {
                int currentSize = venueCluster.getMembers().size();
                // Never shrinks below one venue: size 3 with 2 stops gives 1 then back to 3; with
                // 0 stops both resizes keep size 3.
                int downSize = Math.max(1, currentSize-numVenueStopsPerLocationPerCycle);
                venueCluster.resize(downSize);
                venueCluster.resize(currentSize);
            }
            

            // A cycle must converge before the next cycle changes the load, so any failure ends
            // the run at that cycle.
            try {
                // Assert that all movable actors end up in the busiest location
                TestUtils.executeUntilSucceeds(timeout:timeout_ms) {
                    assertLocationHasAllActors(busiestLocation, movableActors);
                }
                
                // Check that the locked actors remained in their location
                assertActorsInExpectedLocations(lockedActors);
            } catch (AssertionError e) {
                // Log stats to see what is going on
                if (verbose) {
                    List<Venue> venues = montereyNetwork.getVenues()
                    List venueRates = venues.collect { it.getAttribute(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND) }
                    List venueTotalSent = venues.collect { it.getAttribute(Venue.TOTAL_MESSAGES_SENT) }
                    List venueTotalReceived = venues.collect { it.getAttribute(Venue.TOTAL_MESSAGES_RECEIVED) }
                    List venueQueueLengths = venues.collect { it.getAttribute(Venue.QUEUE_LENGTH) }
                    List lockedActorsTotalReceived = lockedActors.values().collect { 
                            Actor lockedActor = montereyNetwork.getActor(it) 
                            return lockedActor.getAttribute(Actor.TOTAL_MESSAGES_RECEIVED);
                        }
                    List itemDistribution = venues.collect { it.getBalanceableItems() }
                    String modelItemDistribution = followTheSunModel.itemDistributionToString()
                    String errMsg = "busiestLocation=$busiestLocation; itemDistribution=$itemDistribution; model=$modelItemDistribution; "+
                        "venueRates=$venueRates; venueTotalSent=$venueTotalSent; venueTotalReceived=$venueTotalReceived; venueQueueLengths=$venueQueueLengths; "+
                        "senderRates=$rates"
                    // Wraps the assertion with venue stats, the model's view and the scheduled
                    // rates, keeping the original as the cause.
                    throw new RuntimeException(errMsg, e);
                } else {
                    throw e;
                }
            }
        }
    }

    private void assertActorsInExpectedLocations(Multimap<Location, ActorRef> expected) {
        for (Map.Entry<Location, ActorRef> entry : expected.entries()) {
            Actor actor = montereyNetwork.getActor(entry.getValue());
            // The actor's current venue comes from its CONTAINER attribute, and the actor's
            // location is that venue's first location.
            Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER);
            Location loc = Iterables.get(venue.getLocations(), 0)
            Assert.assertEquals(loc, entry.getKey(), "actor $actor");
        }
    }

    private void assertLocationHasAllActors(Location expectedLoc, List<ActorRef> expectedActors) {
        List<Location> actorLocs = expectedActors.collect {
            Actor actor = montereyNetwork.getActor(it);
            Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER);
            Collection<Location> locs = venue?.getLocations()
            // An actor with no venue yet gives null here instead of throwing, so the comparison
            // fails and executeUntilSucceeds retries.
            return (venue != null ? Iterables.get(venue.getLocations(), 0) : null);
        }
        
        // Compare location names rather than location instances
        List<String> actorLocNames = actorLocs.collect { it?.getName() }
        // Compares whole lists: for 3 actors expected in loc2 the expected value is [loc2, loc2,
        // loc2], so a failure shows every actor's location at once.
        Assert.assertEquals(actorLocNames, Collections.nCopies(expectedActors.size(), expectedLoc.getName()), "expectedActors=$expectedActors")
    }

    private ActorRef createControllableActor(Venue venue, String displayName) {
        // Defaults to a movable actor; runTest uses the three-argument form only for locked
        // actors.
        return createControllableActor(venue, displayName, ActorSpec.ActorMovability.MOVABLE);
    }

    private ActorRef createControllableActor(Venue venue, String displayName, ActorSpec.ActorMovability movability) {
        // Every actor runs the controllable class, which receives the CancelAllScheduledSends and
        // ScheduleSends commands, and has an empty config map.
        ActorSpec actorSpec = new ActorSpec(
                "example.qa.controllable.ControllableActor", 
                displayName, 
                "descr", 
                [:], 
                movability)
        
        // Placed directly in the given venue by its id; the policy is free to move it later only
        // if it is movable.
        return montereyNetwork.createActorInVenue(actorSpec, venue.getVenueId());
    }

    private void createFollowTheSunPolicy() {
        DynamicFabric venueFabric = montereyNetwork.getVenueFabric();
        // Besides updating the model's bookkeeping, each move decision is applied to the real
        // actor through Movable.move.
        followTheSunModel = new DefaultFollowTheSunModel<Venue,Actor>("followTheSun-model") {
            void moveItem(Actor item, Venue newContainer) {
                super.moveItem(item, newContainer);
                item.move(newContainer);
            }
        };

        // Collects the Venue entities under the fabric; it must be managed before it can track
        // members.
        DynamicGroup venueGroup = new DynamicGroup(owner:venueFabric, displayName:"Monterey Venues");
        venueGroup.setEntityFilter({it instanceof Venue});
        app.managementContext.manage(venueGroup);
        
        Group actorGroup = montereyNetwork.getActors();
        
        FollowTheSunPool followTheSunPool = new FollowTheSunPool(owner:venueFabric);
        // Venues act as the containers and actors as the items the policy balances.
        followTheSunPool.setContents(venueGroup, actorGroup);
        app.managementContext.manage(followTheSunPool);
        
        // Uses default policy parameters and reads usage from avgActorUsageSensor.
        followTheSunPolicy = new FollowTheSunPolicy(name:"actor-follow-the-sun", avgActorUsageSensor, followTheSunModel, FollowTheSunParameters.newDefault());
        followTheSunPool.addPolicy(followTheSunPolicy);
    }
    
    /**
     * Defaults used by runTest; both tests override most of them, for example numMovableActors and
     * the rates. lowThreshold and highThreshold are only changed here.
     */
    private static class RunConfig {
        int numCycles = 1;
        int numLocations = 3;
        int numInitialVenuesPerLocation = 1;
        int numLockedActorsPerLocation = 1;
        int numMovableActors = 5;
        int numVenueStopsPerLocationPerCycle = 0;
        int numActorStopsPerCycle = 0;
        double lowThreshold = 20;
        double highThreshold = 40;
        int totalRatePerSenderBusiestLocation = 50;
        int totalRatePerSenderOtherLocations = 5;
        int timeout_ms = TIMEOUT_MS;
        boolean verbose = true;
    }
}
