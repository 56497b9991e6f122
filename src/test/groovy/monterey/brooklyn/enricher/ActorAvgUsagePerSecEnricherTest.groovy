/*
 * Tests an enricher that turns cumulative per-source message counts, published on an actor's
 * source-count sensor with timestamps, into a per-second rate for each source, stored as a Map
 * attribute. setup starts an in-memory network with one target and two source actors, and a
 * post-start listener attaches the enricher to every actor. Each test publishes count maps through
 * emit, then either polls or sleeps briefly before reading the derived attribute. assertExpected
 * requires exactly the expected source keys, with each rate within a tolerance.
 */
package monterey.brooklyn.enricher

import static org.testng.Assert.assertEquals
import static org.testng.Assert.assertNotNull
import static org.testng.Assert.assertNull

import brooklyn.event.AttributeSensor
import brooklyn.event.Sensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicSensorEvent
import brooklyn.test.TestUtils
import com.google.common.collect.ImmutableMap
import monterey.actor.ActorRef
import monterey.brooklyn.Actor
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.logging.Logger
import monterey.logging.LoggerFactory
import monterey.venue.management.BasicActorRef
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class ActorAvgUsagePerSecEnricherTest extends InmemoryFixture {

    private static final Logger LOG = new LoggerFactory().getLogger(ActorAvgUsagePerSecEnricherTest.class)
    
    private static final long VERY_SHORT_WAIT_MS = 10
    private static final long TIMEOUT_MS = 2000
    
    /**
     * Derived attribute the enricher writes; the tests read it as a Map keyed by source Actor with
     * Double rates.
     */
    AttributeSensor<Map> avgUsageSensor = new BasicAttributeSensor(Map.class, "monterey.actor.derivedWorkload", "derived usage")

    String actorId
    Actor actor
    List<String> sourceIds
    List<ActorRef> sourceRefs
    List<Actor> sourceActors

    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        
        sourceIds = []
        
        // The listener runs for every started actor, so each one gets its own enricher; 5000L is
        // passed through unchanged to the enricher.
        startMonterey(initialNumVenuesPerLocation: 2, actorPostStartListener: { Actor actor ->
                actor.addEnricher(new ActorAvgUsagePerSecEnricher(montereyNetwork, actor, avgUsageSensor, 5000L))
            }) {
            actors(defaultStrategy: "pojo") {
                type("example.qa.controllable.ControllableActor")
                
                actorId = start(type: "example.qa.controllable.ControllableActor", "target")
                
                for (i in 0..<2) {
                    String sourceId = start(type:"example.qa.controllable.ControllableActor", "source${i}")
                    sourceIds.add(sourceId)
                }
            }
        }
        
        // Resolved only after startMonterey returns, because actorId and sourceIds are filled in
        // by the builder closure.
        actor = montereyNetwork.getActor(new BasicActorRef(actorId))
        sourceRefs = sourceIds.collect { new BasicActorRef(it) }
        sourceActors = sourceRefs.collect { montereyNetwork.getActor(it) }
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        super.shutdown()
    }
    
    @Test
    public void testUsageNotSetUntilTwoSensorValues() {
        assertNull(actor.getAttribute(avgUsageSensor))
        
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 10L), 0L)
        // A single sample yields an empty map rather than null, so the attribute is set but has no
        // rates yet; the enricher may set it asynchronously.
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertEquals(actor.getAttribute(avgUsageSensor), Collections.emptyMap())
        }
        
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 20L), 1000L)
        // Polls until the second sample has been processed; the enricher may update the attribute
        // asynchronously.
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertEquals(actor.getAttribute(avgUsageSensor).keySet(), [sourceActors[0]] as Set)
        }

        // With only one value so far for the second source, only the first is included
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 20L, sourceRefs[1], 20L), 2000L)
        // A fixed sleep, not polling, because this checks that the key set stays unchanged.
        Thread.sleep(VERY_SHORT_WAIT_MS)
        assertEquals(actor.getAttribute(avgUsageSensor).keySet(), [sourceActors[0]] as Set)
    }

    @Test
    public void testCalculatesAverageUsage() {
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 0L), 0L)
        // 50 messages over 5000 ms gives 10.0 per second.
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 50L), 5000L)

        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertExpected(actor, ImmutableMap.of(sourceActors[0], 10.0d), 0.01d)
        }
    }

    @Test
    public void testExtrapolatesAverageUsage() {
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 0L), 0L)
        // 10 messages over 1000 ms also gives 10.0 per second, a span shorter than 5000.
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 10L), 1000L)

        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertExpected(actor, ImmutableMap.of(sourceActors[0], 10.0d), 0.01d)
        }
    }

    @Test
    public void testInterpolatesAverageUsage() {
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 0L), 0L)
        // 100 messages over 10000 ms gives 10.0 per second, a span longer than 5000.
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 100L), 10000L)

        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertExpected(actor, ImmutableMap.of(sourceActors[0], 10.0d), 0.01d)
        }
    }

    @Test
    public void testIncludesMultipleSources() {
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 0L, sourceRefs[1], 0L), 0L)
        // Source 0: 50 / 5 s = 10.0; source 1: 10 / 5 s = 2.0; each source is computed
        // independently.
        emit(actor, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(sourceRefs[0], 50L, sourceRefs[1], 10L), 5000L)
        
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertExpected(actor, ImmutableMap.of(sourceActors[0], 10.0d, sourceActors[1], 2.0d), 0.01d)
        }
    }

    private void assertExpected(Actor actor, Map<Actor, Double> expected, double precision) {
        Map actual = actor.getAttribute(avgUsageSensor)
        assertNotNull(actual)
        assertEquals(actual.keySet(), expected.keySet())
        for (Actor source : expected.keySet()) {
            // Uses the delta overload, so the rates are compared as doubles within the given
            // precision.
            assertEquals(actual.get(source), expected.get(source), precision)
        }
    }

    private void emit(Actor actor, Sensor sensor, Map val, long timestamp) {
        // The timestamps are shifted by 100000, so test times 0 to 10000 are published as 100000
        // to 110000. If subscriptionContext is null, nothing is published.
        actor.subscriptionContext?.publish(new BasicSensorEvent(sensor, actor, val, 100000+timestamp))
    }
}
