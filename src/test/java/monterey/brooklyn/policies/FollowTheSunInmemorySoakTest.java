/*
 * Soak-tests the follow-the-sun policy on an in-memory Monterey network spread over simulated
 * locations. Every actor gets an enricher that publishes its average usage on avgActorUsageSensor,
 * and the policy reads that sensor. Each cycle replaces some movable actors and picks the busiest
 * location in turn. Fixed senders in every location then drive scheduled messages at the movable
 * actors, with more load from the busiest location, and the venue clusters are resized. The test
 * then waits until every movable actor sits in the busiest location and checks that each locked
 * actor stayed in its own location.
 */
package monterey.brooklyn.policies;

import brooklyn.entity.Group;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.location.Location;
import brooklyn.location.basic.SimulatedLocation;
import brooklyn.policy.followthesun.DefaultFollowTheSunModel;
import brooklyn.policy.followthesun.FollowTheSunParameters;
import brooklyn.policy.followthesun.FollowTheSunPolicy;
import brooklyn.policy.followthesun.FollowTheSunPool;
import brooklyn.policy.loadbalancing.Movable;
import brooklyn.test.TestUtils;
import brooklyn.util.MutableMap;
import brooklyn.util.MutableSet;

import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import example.qa.controllable.Commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.Actor;
import monterey.brooklyn.EntityFunctions;
import monterey.brooklyn.LoadBalancingInmemorySoakTest;
import monterey.brooklyn.LocationFunctions;
import monterey.brooklyn.Venue;
import monterey.brooklyn.enricher.ActorAvgUsagePerSecEnricher;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test the policy moving actors around as randomly distributed actors.
 */
public class FollowTheSunInmemorySoakTest extends InmemoryFixture {

    public static final int TIMEOUT_MS = 20*1000;
    public static final int SOAK_TIMEOUT_MS = 60*1000;

    private static final Logger LOG = LoggerFactory.getLogger(FollowTheSunInmemorySoakTest.class);

    /**
     * Published per actor by the ActorAvgUsagePerSecEnricher attached at actor start, and read by
     * the FollowTheSunPolicy built in createFollowTheSunPolicy; the same instance must reach both.
     */
    AttributeSensor<Map> avgActorUsageSensor = new BasicAttributeSensor<Map>(Map.class, "monterey.actor.avgUsage", "avg usage");
    private FollowTheSunPolicy followTheSunPolicy;
    private FollowTheSunPool followTheSunPool;
    /**
     * Kept as a field so a failed cycle can include the model's item distribution in its error
     * message.
     */
    private DefaultFollowTheSunModel<Venue, Actor> followTheSunModel;
    
    /**
     * Unseeded, so which actors are replaced and how load is divided differ from run to run.
     */
    final Random random = new Random();
    
    @BeforeMethod(alwaysRun=true)
    @Override
    public void setup() {
        super.setup();
    }
    
    @AfterMethod(alwaysRun=true)
    @Override
    public void shutdown() throws Exception {
        // Null when setup failed before the policy was created; the policy is suspended first so
        // it stops acting while the fixture tears the network down.
        if (followTheSunPolicy != null) followTheSunPolicy.suspend();
        super.shutdown();
    }
    
    @Test
    public void testFollowTheSunQuickTest() throws Exception {
        int avgPerActorInQuietLoc = 2;
        int avgPerActorInBusyLoc = 20;
        RunConfig config = new RunConfig();
        config.numCycles = 1;
        config.numLocations = 3;
        config.numInitialVenuesPerLocation = 1;
        config.numLockedActorsPerLocation = 1;
        config.numMovableActors = 3;
        // With zero venue stops, the resize step in runTest shrinks each cluster to its current
        // size, so no venue is actually restarted.
        config.numVenueStopsPerLocationPerCycle = 0;
        config.numActorStopsPerCycle = 1;
        // Worked numbers: 20 × 3 = 60 messages per sender in the busiest location and 2 × 3 = 6
        // elsewhere, about 20 versus 2 per movable actor.
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc*config.numMovableActors;
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc*config.numMovableActors;

        runTest(config);
    }
    
    @Test(groups={"Integration", "Acceptance"})
    public void testFollowTheSunSoakTest() throws Exception {
        int avgPerActorInQuietLoc = 2;
        int avgPerActorInBusyLoc = 20;
        RunConfig config = new RunConfig();
        // The busiest location rotates loc0, loc1, loc2, so over 100 cycles each location is
        // busiest 33 or 34 times.
        config.numCycles = 100;
        config.numLocations = 3;
        config.numInitialVenuesPerLocation = 1;
        config.numLockedActorsPerLocation = 1;
        config.numMovableActors = 3;
        config.numVenueStopsPerLocationPerCycle = 0;
        config.numActorStopsPerCycle = 1;
        config.totalRatePerSenderBusiestLocation = avgPerActorInBusyLoc*config.numMovableActors;
        config.totalRatePerSenderOtherLocations = avgPerActorInQuietLoc*config.numMovableActors;

        runTest(config);
    }

    /*
     * Moves actors around, trying to test Follow-the-Sun policy works correctly there.
     */
    private void runTest(RunConfig config) throws Exception {
        final int numCycles = config.numCycles;
        final int numLocations = config.numLocations;
        final int numInitialVenuesPerLocation = config.numInitialVenuesPerLocation;
        final int numLockedActorsPerLocation = config.numLockedActorsPerLocation;
        final int numMovableActors = config.numMovableActors;
        final double lowThreshold = config.lowThreshold;
        final double highThreshold = config.highThreshold;
        final int totalRatePerSenderBusiestLocation = config.totalRatePerSenderBusiestLocation;
        final int totalRatePerSenderOtherLocations = config.totalRatePerSenderOtherLocations;
        final int numVenueStopsPerLocationPerCycle = config.numVenueStopsPerLocationPerCycle;
        final int numActorStopsPerCycle = config.numActorStopsPerCycle;
        final int timeout_ms = config.timeout_ms;
        final boolean verbose = config.verbose;
        
        // Each simulated location is named loc0, loc1, …, and those names are what
        // assertLocationHasAllActors compares.
        List<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < numLocations; i++) {
            String locName = "loc"+i;
            locations.add(new SimulatedLocation(MutableMap.of("name", locName)));
        }
        
        // Keyed by the first location of each venue cluster; the same Location instances are used
        // as keys in lockedActors.
        Map<Location, DynamicCluster> venueClusters = Maps.newLinkedHashMap();
        Multimap<Location, ActorRef> lockedActors = HashMultimap.create();
        final List<ActorRef> movableActors = new ArrayList<ActorRef>();
        
        Function<Actor, ?> actorPostStartListener = new Function<Actor, Void>() {
            public Void apply(Actor actor) {
                // Runs for every actor after it starts, so replacement actors created in later
                // cycles also publish usage; 5000L is passed as given to the enricher.
                actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgActorUsageSensor, 5000L));
                return null;
            }
        };
                
        createMonterey(MutableMap.builder()
                .put("actorPostStartListener", actorPostStartListener)
                .put("initialNumVenuesPerLocation", numInitialVenuesPerLocation)
                .put(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, true)
                .build());
        app.start(locations);
        // The policy is created only after app.start, because createFollowTheSunPolicy reads the
        // venue fabric and the actor group of the started network.
        createFollowTheSunPolicy();
        final ActorProdder prodder = newProdder();
        
        // Initial non-movable actors
        for (DynamicCluster venueCluster : montereyNetwork.getVenueClusters()) {
            // Each venue cluster is taken to run in a single location, and only its first location
            // is used.
            Location loc = Iterables.get(venueCluster.getLocations(), 0);
            venueClusters.put(loc, venueCluster);
        }
        for (Location loc : locations) {
            String locName = loc.getName();
            for (int i = 1; i <= numLockedActorsPerLocation; i++) {
                // Iterables.find throws if the cluster has no Venue child; all locked actors of a
                // location go onto the first Venue found.
                Venue venue = (Venue) Iterables.find(venueClusters.get(loc).getChildren(), Predicates.instanceOf(Venue.class));
                // Immovable, so these actors stay in their location and act as fixed sources of
                // load that tell the policy where demand comes from.
                ActorRef ref = createControllableActor(venue, "actor-locked-"+locName+"-"+i, ActorSpec.ActorMovability.IMMOVABLE);
                lockedActors.put(loc, ref);
            }
        }

        // Create the movable actors
        for (int i = 0; i < numMovableActors; i++) {
            Collection<Venue> venues = montereyNetwork.getVenues();
            // Movable actors start spread round-robin across all venues, e.g. actor 4 of 3 venues
            // lands on venue 1.
            Venue venue = Iterables.get(venues, i % venues.size());
            ActorRef ref = createControllableActor(venue, "actor-movable-"+i);
            movableActors.add(ref);
        }
            
        // Perform test
        for (int cycle = 0; cycle < numCycles; cycle++) {
            LOG.info("{}: cycle {} of {}", new Object[] {FollowTheSunInmemorySoakTest.class.getSimpleName(), cycle, numCycles});

            for (int i = 0; i < numActorStopsPerCycle; i++) {
                // The replacement takes the same list index, so movableActors keeps its size and
                // its order with the per-actor rates built below.
                int actorIndex = random.nextInt(movableActors.size());
                Actor actorToStop = montereyNetwork.getActor(movableActors.get(actorIndex));
                // The actor is terminated and then unmanaged, so its entity leaves the management
                // context before a replacement is created.
                actorToStop.terminate();
                app.getManagementContext().unmanage(actorToStop);

                // Every replacement starts on the first venue in the list, so the policy must move
                // it like any other actor.
                ActorRef newActor = createControllableActor(montereyNetwork.getVenues().get(0), "actor-movable-cycle"+cycle+"."+i);
                movableActors.set(actorIndex, newActor);
            }
            
            // prepare load!
            int locIndex = cycle % numLocations;
            final Location busiestLocation = locations.get(locIndex);
            
            Map<Actor, Map<Actor, Integer>> rates = Maps.newLinkedHashMap();
            for (Map.Entry<Location, ActorRef> entry : lockedActors.entries()) {
                final Location loc = entry.getKey();
                final ActorRef senderRef = entry.getValue();
                // An identity comparison works here because the map keys and busiestLocation are
                // the same instances from the locations list.
                int rateFromLoc = (loc == busiestLocation) ? totalRatePerSenderBusiestLocation : totalRatePerSenderOtherLocations;
                // Splits rateFromLoc across the current movable actors, with 0 and
                // (int)highThreshold given as bounds, for example 60 spread over 3 actors with 40
                // as the upper bound.
                List<Integer> actorRates = LoadBalancingInmemorySoakTest.randomlyDivideLoad(movableActors.size(), rateFromLoc, 0, (int)highThreshold);
                int count = 0;
                Actor sender = montereyNetwork.getActor(senderRef);
                Map<Actor, Integer> senderRates = Maps.newLinkedHashMap();
                rates.put(sender, senderRates);
                List<Serializable> msgsToActor = Lists.newArrayList();
                // Cancelling first, inside the same composite command, stops the previous cycle's
                // scheduled sends before the new rates start.
                msgsToActor.add(new Commands.CancelAllScheduledSendsCommand());

                for (ActorRef targetActorRef : movableActors) {
                    Actor targetActor = montereyNetwork.getActor(targetActorRef);
                    // count walks actorRates in the same order as movableActors, so the i-th rate
                    // goes to the i-th actor.
                    int rate = actorRates.get(count++);
                    senderRates.put(targetActor, rate);
                    msgsToActor.add(Commands.ScheduleSendsCommand.toActor(targetActorRef, rate));
                }
                prodder.sendTo(senderRef, new Commands.CompositeCommand(msgsToActor));
                
            }
            // Restart some venues in each location
            for (DynamicCluster venueCluster : venueClusters.values()) {
                int currentSize = venueCluster.getMembers().size();
                // Math.max keeps at least one venue; for example with 1 member and 2 stops the
                // cluster resizes to 1, and then back to its original size.
                int downSize = Math.max(1, currentSize - numVenueStopsPerLocationPerCycle);
                venueCluster.resize(downSize);
                venueCluster.resize(currentSize);
            } 
            
            // Check eventually all the movable actors are in the busiest location
            try {
                // Polls until every movable actor reports a venue in the busiest location, giving
                // up after timeout_ms (20 s by default).
                TestUtils.executeUntilSucceeds(MutableMap.of("timeout", timeout_ms), new Runnable() {
                    public void run() {
                        assertLocationHasAllActors(busiestLocation, movableActors);
                    }});
                // Checked once, not retried, only after the movable actors have converged.
                assertActorsInExpectedLocations(lockedActors);
            } catch (AssertionError e) {
                // When verbose is set, a RuntimeException carrying network diagnostics wraps the
                // assertion failure; otherwise the original AssertionError propagates unchanged.
                if (verbose) {
                    List<Venue> venues = montereyNetwork.getVenues();
                    // These transforms are lazy, so each sensor value is read when errMsg is
                    // built, which gives the state at failure time.
                    Iterable<Double> venueRates = Iterables.transform(venues, EntityFunctions.valueOf(Venue.AVG_MESSAGES_RECEIVED_PER_SECOND));
                    Iterable<Long> venueTotalSent = Iterables.transform(venues, EntityFunctions.valueOf(Venue.TOTAL_MESSAGES_SENT));
                    Iterable<Long> venueTotalReceived = Iterables.transform(venues, EntityFunctions.valueOf(Venue.TOTAL_MESSAGES_RECEIVED));
                    Iterable<Long> venueQueueLengths = Iterables.transform(venues, EntityFunctions.valueOf(Venue.QUEUE_LENGTH));
                    Iterable<Long> lockedMessagesReceived = Iterables.transform(lockedActors.values(), new Function<ActorRef, Long>() {
                        public Long apply(ActorRef input) {
                            Actor lockedActor = montereyNetwork.getActor(input);
                            return lockedActor.getAttribute(Actor.TOTAL_MESSAGES_RECEIVED);
                        }});
                    Iterable<Set<Actor>> itemDistribution = Iterables.transform(venues, new Function<Venue, Set<Actor>>() {
                        @Override public Set<Actor> apply(Venue input) {
                            return input.getBalanceableItems();
                        }});
                    String modelItemDistribution = followTheSunModel.itemDistributionToString();

                    String errMsg = "busiestLocation="+busiestLocation+"; "
                            +"itemDistribution="+itemDistribution+"; "
                            +"model="+modelItemDistribution+"; "
                            +"venueRates="+venueRates+"; "
                            +"venueTotalSent="+venueTotalSent+"; "
                            +"venueTotalReceived="+venueTotalReceived+"; "
                            +"venueQueueLengths="+venueQueueLengths+"; "
                            +"senderRates="+rates;
                    throw new RuntimeException(errMsg, e);
                } else {
                    throw e;
                }
            }
        }
    }
    
    /**
     * Defaults for one run; the two tests override most fields, while timeout_ms and verbose keep
     * these values.
     */
    private static class RunConfig {
        int numCycles = 1;
        int numLocations = 3;
        int numInitialVenuesPerLocation = 1;
        int numLockedActorsPerLocation = 1;
        int numMovableActors = 5;
        int numVenueStopsPerLocationPerCycle = 0;
        int numActorStopsPerCycle = 0;
        double lowThreshold = 20d;
        double highThreshold = 40d;
        int totalRatePerSenderBusiestLocation = 50;
        int totalRatePerSenderOtherLocations = 5;
        int timeout_ms = TIMEOUT_MS;
        boolean verbose = true;
    }
    
    /**
     * Finds each actor's current venue through its Movable.CONTAINER attribute and compares that
     * venue's first location with the expected one.
     */
    private void assertActorsInExpectedLocations(Multimap<Location, ActorRef> expected) {
        for (Map.Entry<Location, ActorRef> entry : expected.entries()) {
            Actor actor = montereyNetwork.getActor(entry.getValue());
            Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER);
            Location loc = Iterables.get(venue.getLocations(), 0);
            Assert.assertEquals(loc, entry.getKey(), "actor "+actor);
        }
    }
    
    private void assertLocationHasAllActors(final Location expectedLoc, List<ActorRef> expectedActors) {
        Iterable<Location> actorLocs = Iterables.transform(expectedActors, new Function<ActorRef, Location>() {
                @Override public Location apply(ActorRef input) {
                    Actor actor = montereyNetwork.getActor(input);
                    Venue venue = (Venue) actor.getAttribute(Movable.CONTAINER);
                    // An actor that reports no container maps to a null location, which makes the
                    // comparison fail, so executeUntilSucceeds keeps retrying.
                    return venue != null ? Iterables.get(venue.getLocations(), 0) : null;
                }});
        Iterable<String> actorLocNames = Iterables.transform(actorLocs, LocationFunctions.name());
        // Expects one copy of the location name per actor, which is all the same name repeated.
        assertCollectionEquals(actorLocNames, Collections.nCopies(expectedActors.size(), expectedLoc.getName()));
    }
    
    /**
     * Compares the counts, then the distinct values; for example actual [loc1, loc1, loc2] against
     * three copies of loc1 fails because {loc1, loc2} differs from {loc1}.
     */
    private void assertCollectionEquals(Iterable<?> actual, Iterable<?> expected) {
        Assert.assertEquals(Iterables.size(actual), Iterables.size(expected), "actual="+actual);
        Assert.assertEquals(MutableSet.copyOf(actual), MutableSet.copyOf(expected), "actual="+actual);
    }

    private ActorRef createControllableActor(Venue venue, String displayName) {
        return createControllableActor(venue, displayName, ActorSpec.ActorMovability.MOVABLE);
    }
    
    private ActorRef createControllableActor(Venue venue, String displayName, ActorSpec.ActorMovability movability) {
        // The controllable actor class is the one that acts on the Commands messages the prodder
        // sends each cycle.
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", displayName, "descr", MutableMap.of(), movability);
        return montereyNetwork.createActorInVenue(actorSpec, venue.getVenueId()); 
    }
    
    private void createFollowTheSunPolicy() {
        DynamicFabric venueFabric = montereyNetwork.getVenueFabric();
        followTheSunModel = new DefaultFollowTheSunModel<Venue, Actor>("followTheSun-model");
        
        // The group selects Venue entities and is placed under the venue fabric, so it gives the
        // pool its set of containers.
        DynamicGroup venueGroup = (DynamicGroup) getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .parent(venueFabric)
                .displayName("Monterey Venues")
                .configure(DynamicGroup.ENTITY_FILTER, Predicates.instanceOf(Venue.class)));
        Entities.manage(venueGroup);
        
        Group actorGroup = montereyNetwork.getActors();
        
        FollowTheSunPool followTheSunPool = new FollowTheSunPool(MutableMap.of(), venueFabric);
        // The venue group is passed as the containers and the actor group as the items that the
        // policy may move between them.
        followTheSunPool.setContents(venueGroup, actorGroup);
        Entities.manage(followTheSunPool);
        
        // The policy uses default parameters and judges actor load from avgActorUsageSensor; it is
        // attached to the pool only after the pool is managed.
        followTheSunPolicy = new FollowTheSunPolicy(MutableMap.of("name", "actor-follow-the-sun"), avgActorUsageSensor, followTheSunModel, FollowTheSunParameters.newDefault());
        followTheSunPool.addPolicy(followTheSunPolicy);
    }
}
