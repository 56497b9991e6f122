/*
 * Tests MontereyNetworkQuerier against an in-memory Monterey network. Setup registers one actor
 * type, turns on per-source message counting for venues, starts the app in `loc`, then builds the
 * querier and an ActorProdder over the running network. Each test first checks the querier on a
 * network with no actors, then creates actors through `newActor` and compares the querier's maps
 * with the expected ones. Teardown closes the prodder before the fixture shuts the network down.
 */
package monterey.brooklyn

import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.test.TestUtils
import com.google.common.collect.ImmutableMap
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.SendCommand
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import monterey.util.IdGenerator
import monterey.venue.management.VenueId
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class MontereyNetworkQuerierInmemoryTest extends InmemoryFixture {

    /**
     * Ten seconds, in milliseconds.
     */
    private static int TIMEOUT = 10*1000
    
    private MontereyNetworkQuerier querier
    private Venue venueEntity
    private String venueId
    private ActorProdder prodder

    @BeforeMethod(alwaysRun=true)
    @Override
    public void setup() {
        super.setup()
        
        // Only ControllableActor is registered here, so `newActor` must use that same type name.
        createMonterey() {
                actors(defaultStrategy: 'pojo') {
                    type 'example.qa.controllable.ControllableActor'
                }
            }
        
        // Set before `app.start` so the setting is already in place when the venues start; the
        // message-source test depends on this counting.
        app.setConfig(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, true)
        app.start([loc])

        // The querier is built after start, so it sees the running network.
        querier = new MontereyNetworkQuerier(montereyNetwork)
        prodder = newProdder()
    }
    
    @AfterMethod(alwaysRun=true)
    @Override
    public void shutdown() {
        // Safe navigation is needed because `alwaysRun` makes teardown run even if setup failed
        // before the prodder was assigned.
        prodder?.close()
        super.shutdown()
    }

    @Test
    public void testLookupVenueOfAllActors() {
        // A freshly started network has no actors, so every lookup begins empty.
        Assert.assertEquals(querier.lookupVenueOfAllActors(), Collections.emptyMap())

        ActorRef actorRef = newActor()
        Actor actor = montereyNetwork.getActor(actorRef)
        // The actor holds its venue as a plain id, which is wrapped as a VenueId to find the
        // hosting Venue entity.
        Venue venue = montereyNetwork.getVenue(new VenueId(actor.venueId))

        Assert.assertEquals(querier.lookupVenueOfAllActors(), ImmutableMap.of(actor, venue))
    }

    @Test
    public void testLookupAttributeOfAllActors() {
        AttributeSensor attribSensor = new BasicAttributeSensor(String.class, "test.myAttrib")
        
        Assert.assertEquals(querier.lookupAttributeOfAllActors(attribSensor.getName()), Collections.emptyMap())

        ActorRef actorRef = newActor()
        Actor actor = montereyNetwork.getActor(actorRef)

        // An actor whose attribute was never set still appears in the map, with a null value.
        Assert.assertEquals(querier.lookupAttributeOfAllActors(attribSensor.getName()), Collections.singletonMap(actor, null))

        actor.setAttribute(attribSensor, "abc")
        Assert.assertEquals(querier.lookupAttributeOfAllActors(attribSensor.getName()), ImmutableMap.of(actor, "abc"))

        // The closure filters actors: one matching the ref keeps its entry, and `{false}` removes
        // every entry.
        Assert.assertEquals(querier.lookupAttributeOfAllActors(attribSensor.getName(), {it.actorRef == actorRef} ), ImmutableMap.of(actor, "abc"))
        Assert.assertEquals(querier.lookupAttributeOfAllActors(attribSensor.getName(), {false} ), Collections.emptyMap())
    }

    @Test
    public void testLookupLocationOfAllVenues() {
        Collection venues = montereyNetwork.getVenues()

        // There is a single location, so `getOnlyElement` expects exactly one venue.
        Assert.assertEquals(querier.lookupLocationOfAllVenues(), ImmutableMap.of(Iterables.getOnlyElement(venues), loc))
    }
    
    @Test
    public void testLookupActorUsageBySource() {
        Assert.assertEquals(querier.lookupActorUsageBySource(Actor.MESSAGE_SOURCE_COUNTS.getName()), Collections.emptyMap())

        ActorRef ref1 = newActor()
        ActorRef ref2 = newActor()
        
        // The prodder makes ref1 send to ref2, so the prodder becomes a source for ref1 and ref1
        // becomes a source for ref2.
        prodder.sendTo(ref1, new SendCommand(ref2, "a", "b"))
            
        // Counts arrive asynchronously, so the assertion is retried until the timeout.
        TestUtils.executeUntilSucceeds([timeout:TIMEOUT_MS]) {
            Assert.assertEquals(querier.lookupActorUsageBySource(Actor.MESSAGE_SOURCE_COUNTS.getName()), [
                    (prodder.getSelf()): [(ref1):1L],
                    (ref1): [(ref2):2L]
                ])
        }
    }

    private ActorRef newActor() {
        // The random four-character suffix keeps display names distinct when one test creates
        // several actors.
        ActorSpec actorSpec = new ActorSpec(
                "example.qa.controllable.ControllableActor",
                "myDisplayName-" + IdGenerator.makeRandomId(4),
                "myDescription",
                [:])
        return montereyNetwork.createActor(actorSpec)
    }
}
