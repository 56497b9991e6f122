/*
 * Drives an in-memory network across two locations, each holding one venue, and checks that the
 * follow-the-sun policy moves actors toward the venue their messages come from. Setup builds the
 * network, starts the app, finds the two venues, then builds the policy. Every started actor gets
 * an enricher that publishes its average usage to avgUsageSensor, and the policy reads that same
 * sensor when it decides moves. Shutdown suspends the policy before the fixture tears the network
 * down.
 */
package monterey.brooklyn.policies

import brooklyn.entity.Group
import brooklyn.entity.basic.DynamicGroup
import brooklyn.entity.basic.Entities
import brooklyn.entity.proxying.EntitySpecs
import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.policy.followthesun.DefaultFollowTheSunModel
import brooklyn.policy.followthesun.FollowTheSunParameters
import brooklyn.policy.followthesun.FollowTheSunPool
import brooklyn.policy.followthesun.FollowTheSunPolicy
import brooklyn.test.TestUtils
import brooklyn.util.IdGenerator
import brooklyn.util.MutableMap
import example.qa.controllable.Commands
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.Actor
import monterey.brooklyn.Venue
import monterey.brooklyn.enricher.ActorAvgUsagePerSecEnricher
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class FollowTheSunInmemoryTest extends InmemoryFixture {
    /** Covers the enricher's 5000 ms usage window plus two 500 ms policy periods. */
    public static final int SHORT_WAIT_MS = 6000
    
    /**
     * Shared link between the enricher, which writes per-actor usage maps, and the policy, which
     * reads them; both must use this one sensor instance.
     */
    AttributeSensor<Map> avgUsageSensor = new BasicAttributeSensor<>(Map, "monterey.actor.avgUsage", "avg usage")
    private FollowTheSunPool pool
    private FollowTheSunPolicy followTheSunPolicy
    
    ActorProdder prodder
    Venue venue1
    Venue venue2
    
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        // One venue per location is what lets the lookups below treat each location's cluster as
        // holding a single Venue.
        createMonterey(MutableMap.<String, Object>builder()
                .put("actorPostStartListener", { Actor actor -> 
                    actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgUsageSensor, 5000L))
                })
                .put("initialNumVenuesPerLocation", 1)
                .put(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, true)
                .build())
        
        // Two locations give the policy two venues to choose between.
        app.start([loc, loc2])

        prodder = newProdder()
        Collection venueClusters = montereyNetwork.getVenueFabric().getChildren()
        // Picks the cluster whose locations include loc, then the first Venue among its children.
        venue1 = venueClusters.find({it.getLocations().contains(loc)}).getChildren().find({ it instanceof Venue})
        venue2 = venueClusters.find({it.getLocations().contains(loc2)}).getChildren().find({ it instanceof Venue})
        
        createPolicy()
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // The null check covers a setup that failed before createPolicy ran; suspending first
        // keeps the policy from moving actors while the network is being shut down.
        if (followTheSunPolicy != null) followTheSunPolicy.suspend()
        super.shutdown()
    }
    
    @Test
    public void testMovesActorToFollowDemand() {
        ActorRef ref1 = createControllableActor(venue1.getVenueId())
        ActorRef ref2 = createControllableActor(venue2.getVenueId())
        
        // Makes ref1 a steady sender to ref2 in the other venue, which is the demand the policy
        // reacts to.
        prodder.sendTo(ref1, Commands.ScheduleSendsCommand.toActor(ref2, 15))

        // the receiving actor is expected to move to the venue its messages come from
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            // ref1 must stay put and ref2 must join it, so a move in either wrong direction fails
            // the check.
            Assert.assertEquals(montereyNetwork.getActor(ref1).venueId, venue1.getVenueId())
            Assert.assertEquals(montereyNetwork.getActor(ref2).venueId, venue1.getVenueId())
        }
    }
    
    @Test
    public void testDoesNotMoveLockedActor() {
        ActorRef ref1 = createControllableActor(venue1.getVenueId())
        // Same actor class as createControllableActor, but marked IMMOVABLE so the policy may not
        // relocate it.
        ActorSpec spec2 = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+IdGenerator.makeRandomId(4), "descr", [:], ActorSpec.ActorMovability.IMMOVABLE)
        ActorRef ref2 = montereyNetwork.createActorInVenue(spec2, venue2.getVenueId())
        
        prodder.sendTo(ref1, Commands.ScheduleSendsCommand.toActor(ref2, 15))
        
        // A fixed wait instead of polling, since the test expects nothing to change.
        Thread.sleep(SHORT_WAIT_MS)
        Assert.assertEquals(montereyNetwork.getActor(ref1).venueId, venue1.getVenueId())
        Assert.assertEquals(montereyNetwork.getActor(ref2).venueId, venue2.getVenueId())
    }
    
    private ActorRef createControllableActor(String venueId) {
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+IdGenerator.makeRandomId(4))
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
        
    private void createPolicy() {
        DefaultFollowTheSunModel followTheSunModel = new DefaultFollowTheSunModel("followTheSun-model")
        // The filter admits each Venue entity under management, so the group tracks venues as they
        // appear.
        DynamicGroup venueGroup = getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .parent(montereyNetwork)
                .displayName("Monterey Venues")
                .configure(DynamicGroup.ENTITY_FILTER, { it instanceof Venue }))
        Entities.manage(venueGroup)
        Group actorGroup = montereyNetwork.getActorsGroup()
        pool = new FollowTheSunPool(parent:montereyNetwork)
        // Venues act as the containers and actors as the items the policy moves between them.
        pool.setContents(venueGroup, actorGroup)
        Entities.manage(pool)

        // minPeriodBetweenExecs limits how often the policy re-evaluates, and the default
        // parameters leave its move thresholds unchanged.
        followTheSunPolicy = new FollowTheSunPolicy([
                        name : "actor-balancer",
                        minPeriodBetweenExecs:500],
                        avgUsageSensor, 
                        followTheSunModel, 
                        FollowTheSunParameters.newDefault())
        // Attaching the policy to the pool is what starts it acting on the pool's venues and
        // actors.
        pool.addPolicy(followTheSunPolicy)
    }
}
