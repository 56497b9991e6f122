package monterey.brooklyn.enricher;

import brooklyn.entity.basic.EntityInternal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicSensorEvent;
import brooklyn.management.SubscriptionContext;
import brooklyn.test.Asserts;
import brooklyn.util.MutableMap;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.Actor;
import monterey.brooklyn.Venue;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests the ActorAvgUsagePerSecEnricher with a passed-in attribute sensor.
 */
public class ActorAvgUsagePerSecEnricherTest extends InmemoryFixture {
    
    // TODO Test subscribers added if source appears
    
    private static final Logger LOG = new LoggerFactory().getLogger(ActorAvgUsagePerSecEnricherTest.class);
    
    private static final long TIMEOUT_MS = 10*1000;
    private static final long VERY_SHORT_WAIT_MS = 10;

    AttributeSensor<Map> avgUsageSensor = new BasicAttributeSensor<Map>(Map.class, "monterey.actor.derivedWorkload", "derived usage");

    String actorId;
    ActorRef actorRef;
    Actor actor;
    List<String> sourceIds;
    List<ActorRef> sourceRefs;
    List<Actor> sourceActors;
    
    @BeforeMethod(alwaysRun=true)
    @Override
    public void setup() {
        super.setup();
        
        sourceIds = Lists.newArrayList();
        sourceRefs = Lists.newArrayList();
        sourceActors = Lists.newArrayList();
        
        Function<? super Actor,?> actorPostStartListener = new Function<Actor, Void>() {
            @Override public Void apply(@Nullable Actor actor) {
                // Each actor gets the enricher as it starts, so the target actor has it before any
                // events are emitted; the last argument is 5*1000.
                actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgUsageSensor, 5*1000));
                return null;
            }
        };
        
        // Two venues so that actors can be spread across more than one venue.
        startMonterey(MutableMap.of("initialNumVenuesPerLocation", 2, "actorPostStartListener", actorPostStartListener));
        
        // Prevent source-counting on the venues
        for (Venue venue : montereyNetwork.getVenues()) {
            // Turned off so the venues do not publish their own source counts, which would race
            // with the fake emissions below.
            venue.setActorMetricsMessageSourceCountingEnablement(false);
        }
        
        // Target actor (on which to emit the sensor with the usage counts)
        actorRef = montereyNetwork.createActor(new ActorSpec("example.qa.controllable.ControllableActor", "target"));
        actorId = actorRef.getId();
        actor = montereyNetwork.getActor(actorRef);
        
        // Source actors - on which we never emit any sensors (instead, the subscription context publishes fake emissions)
        for (int i = 0; i < 2; i++) {
            ActorRef sourceRef = montereyNetwork.createActor(new ActorSpec("example.qa.controllable.ControllableActor", "source"+i));
            sourceIds.add(sourceRef.getId());
            sourceRefs.add(sourceRef);
            sourceActors.add(montereyNetwork.getActor(sourceRef));
        }
    }
    
    @AfterMethod(alwaysRun=true)
    @Override
    public void shutdown() throws Exception {
        super.shutdown();
    }

    @Test
    public void testUsageNotSetUntilTwoSensorValues() throws Exception {
        Assert.assertNull(actor.getAttribute(avgUsageSensor));

        // Store 1st base count (never calculates value if receives MESSAGE_SOURCE_COUNT with no previous counts)
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 10l), 0);
        // The first count only stores a baseline; the result, once the enricher has handled the
        // event, is an empty map, not null.
        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                Assert.assertEquals(actor.getAttribute(avgUsageSensor), Collections.<String,Double>emptyMap());
            }});

        // Send second count, one second later
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 20l), 1000);
        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                // Keys are source Actor entities, not the ActorRefs used in the emitted counts.
                Assert.assertEquals(actor.getAttribute(avgUsageSensor).keySet(), ImmutableSet.of(sourceActors.get(0)));
            }});
        
        // Send count values for another source that was not seen before
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 20l, sourceRefs.get(1), 20l), 2000);
        Thread.sleep(VERY_SHORT_WAIT_MS);
        Assert.assertEquals(actor.getAttribute(avgUsageSensor).keySet(), ImmutableSet.of(sourceActors.get(0)));
    }

    @Test(groups="Integration", invocationCount=100)
    public void testRepeatedlyCalculatesAverageUsage() throws Exception {
        testCalculatesAverageUsage();
    }
    
    @Test
    public void testCalculatesAverageUsage() throws Exception {
        // Store 1st base count (never calculates value if receives MESSAGE_SOURCE_COUNT with no previous counts)
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 0l), 0);

        // Send second one count so can calculate
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 50l), 5*1000);

        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                // 0 to 50 messages over 5000 ms gives 50/5 = 10 per second.
                assertExpected(actor, ImmutableMap.of(sourceActors.get(0), 10d), 0.01);
            }});
    }

    @Test
    public void testExtrapolatesAverageUsage() throws Exception {
        // Store 1st base count (never calculates value if receives MESSAGE_SOURCE_COUNT with no previous counts)
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 0l), 0);

        // Send second prod one second later
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 10l), 1*1000);

        // Calculates estimate
        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                // 0 to 10 messages over 1000 ms gives 10 per second.
                assertExpected(actor, ImmutableMap.of(sourceActors.get(0), 10d), 0.01);
            }});
    }

    @Test
    public void testInterpolatesAverageUsage() throws Exception {
        // Store 1st base count (never calculates value if receives MESSAGE_SOURCE_COUNT with no previous counts)
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 0l), 0);

        // Send second prod many seconds later!
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 100l), 10*1000);

        // Calculates estimate
        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                // 0 to 100 messages over 10000 ms gives 100/10 = 10 per second.
                assertExpected(actor, ImmutableMap.of(sourceActors.get(0), 10d), 0.01);
            }});
    }

    @Test
    public void testIncludesMultipleSources() throws Exception {
        // Store 1st base count (never calculates value if receives MESSAGE_SOURCE_COUNT with no previous counts)
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 0l, sourceRefs.get(1), 0l), 0);

        // Send second count so can calculate
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs.get(0), 50l, sourceRefs.get(1), 10l), 5*1000);

        Asserts.succeedsEventually(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override public void run() {
                // Over 5 s, source 0 goes 0 to 50 = 10/s and source 1 goes 0 to 10 = 2/s.
                assertExpected(actor, ImmutableMap.of(sourceActors.get(0), 10d, sourceActors.get(1), 2d), 0.01);
            }});
    }
    
    private void assertExpected(Actor actor, Map<Actor, Double> expected, double precision) {
        Map<Actor, Double> actual = actor.getAttribute(avgUsageSensor);
        Assert.assertNotNull(actual);
        Assert.assertEquals(actual.keySet(), expected.keySet());
        for (Actor source : expected.keySet()) {
            // Compares each rate within the given tolerance.
            Assert.assertEquals(actual.get(source), expected.get(source), precision);
        }
    }
    
    /**
     * Emits a sensor event, but with overridden timestamps.
     */
    private void emit(Actor actor, Sensor<Map> sensor, Map val, long timestamp) {
        // The event is published straight to the subscription context, so the enricher sees the
        // chosen timestamp instead of the clock; if the context is null, nothing is sent.
        SubscriptionContext subscriptionContext = ((EntityInternal)actor).getSubscriptionContext();
        if (subscriptionContext != null) {
            // Offset by 100000 so timestamps stay positive and only their differences matter, e.g.
            // 0 and 5000 become 100000 and 105000.
            subscriptionContext.publish(new BasicSensorEvent(sensor, actor, val, 100000+timestamp));
        }
    }
}
