/*
 * Tests an in-memory Monterey network by starting a network with an ActiveMQ broker and pojo
 * actors, then checking actor creation, lookup, movability, venue placement, removal, migration,
 * messaging and the network status sensor. Most tests call the private startMonterey(), which
 * declares the ping and pong actors and stores the first venue and its id in venueEntity and
 * venueId; later steps use these as the default target venue. Tests that need a second venue first
 * resize each child of the venue fabric to 2. Actor attributes and message delivery arrive
 * asynchronously, so assertions on them run inside executeUntilSucceeds, bounded by TIMEOUT.
 */
package monterey.brooklyn

import static brooklyn.test.TestUtils.*
import static org.testng.Assert.*

import brooklyn.entity.Entity
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.trait.Startable
import brooklyn.management.Task
import brooklyn.policy.loadbalancing.Movable
import brooklyn.test.TestUtils
import brooklyn.util.IdGenerator
import brooklyn.util.MutableMap
import com.google.common.collect.ImmutableSet
import com.google.common.collect.Iterables
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.NewActorCommand
import example.qa.controllable.Commands.SendCommand
import example.qa.controllable.ControllableActor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import monterey.control.TransitionFailureException
import monterey.util.Throwables2
import monterey.venue.management.BasicActorRef
import org.codehaus.groovy.runtime.InvokerInvocationException
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class MontereyNetworkInmemoryTest extends InmemoryFixture {
    
    /**
     * 10*1000 = 10000, the timeout passed to every executeUntilSucceeds poll in this class.
     */
    private static int TIMEOUT = 10*1000
    /**
     * Only startMonterey() assigns venueEntity and venueId; tests that call the builder form of
     * startMonterey directly, or build the network themselves, do not set them.
     */
    private Venue venueEntity
    private String venueId

    /**
     * alwaysRun=true makes TestNG run this configuration method whatever groups are selected, so
     * the fixture is prepared for every test.
     */
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
    }

    /**
     * alwaysRun=true lets teardown run even after a failed test, so one test's network does not
     * leak into the next.
     */
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        super.shutdown()
    }

    @Test
    public void testGetActorByRef() {
        startMonterey()
        
        // The arguments are the actor type, display name, description and an empty config map.
        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName', 'myDescription', [:])
        ActorRef actorRef = montereyNetwork.createActor(actorSpec)
        // Checks that the entity found for a ref reports that same ref, a round trip through
        // createActor and getActor.
        Actor actorEntity = montereyNetwork.getActor(actorRef)
        
        assertEquals(actorEntity.getActorRef(), actorRef)
    }
    
    @Test
    public void testInitialActorsAreCreated() {
        startMonterey()
        // The member order is not fixed, so the display names are compared as sets. Reading
        // indexes 0 and 1 relies on startMonterey having declared exactly the two actors.
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        List expectedActors = ['ping', 'pong']
        // Every actor must report a VENUE_ID from this list of venue ids that the venues have
        // published.
        List venueIds = montereyNetwork.venues.collect { it.getAttribute(Venue.VENUE_ID) }

        List actorDisplayNames = [actorEntities.get(0).getDisplayName(), actorEntities.get(1).getDisplayName()]
        assertEquals(actorDisplayNames as Set, expectedActors as Set)
        
        for (Actor actorEntity in actorEntities) {
            // The safe-navigation ?. makes each check fail with null rather than throw while an
            // attribute is still unset, and the poll retries until TIMEOUT.
            executeUntilSucceeds(timeout:TIMEOUT) {
                assertEquals(actorEntity.getAttribute(Actor.ACTOR_SPEC)?.type, "example.qa.controllable.ControllableActor")
                // The pattern "The.*actor" matches both 'The ping actor' and 'The pong actor', as
                // set in startMonterey.
                assertTrue(actorEntity.getAttribute(Actor.DESCRIPTION)?.matches("The.*actor"))
                assertTrue(venueIds.contains(actorEntity.getAttribute(Actor.VENUE_ID)))
                assertEquals(actorEntity.getAttribute(Actor.ACTOR_STATUS), 'RUNNING')
            }
        }
    }

    @Test
    public void testInitialActorCreatedWithExpectedId() {
        // start() inside the builder closure returns the actor's id string. It is captured here
        // and is valid only after startMonterey returns.
        String actorRef = null
        
        startMonterey {
            brokers(ActiveMQBroker)   
            actors(defaultStrategy: "pojo") {
                actorRef = start(type: 'example.qa.controllable.ControllableActor', "myactor")
            }   
        }
        ActorProdder prodder = newProdder()
        // The SendCommand tells the actor to send "abc" to the prodder, so receiving it proves the
        // declared id reaches the running actor.
        prodder.sendTo(actorRef, new SendCommand(prodder.getSelf(), "abc"))
        
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(prodder.getMessages(), ["abc"])
        }
    }

    @Test
    public void testCreateActorWhoseTypeIsNotPreDeclared() {
        startMonterey {
            brokers(ActiveMQBroker)   
            actors(defaultStrategy: "pojo")     
        }
        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName', 'myDescription', [:])
        montereyNetwork.createActor(actorSpec)
        
        // No initial actors are declared here, so the only member expected is the one just created
        // from a type not listed in the builder.
        Collection actualDisplayNames = montereyNetwork.getActors().getMembers().collect { it.displayName }
        assertEquals(actualDisplayNames as List, ["myDisplayName"])
    }

    @Test
    public void testActorsCreatedWillSetImmovabilityCorrectly() {
        String initialImmovableRef = null
        String initialMovableRef = null
        String initialDefaultRef = null
        
        startMonterey {
            brokers(ActiveMQBroker)
            actors(defaultStrategy: "pojo") {
                // One actor is started with each immovable setting (true, false and absent); all
                // three are checked against Movable.IMMOVABLE below.
                initialImmovableRef = start(type: 'example.qa.controllable.ControllableActor', immovable: true, "immovable")
                initialMovableRef = start(type: 'example.qa.controllable.ControllableActor', immovable: false, "movable")
                initialDefaultRef = start(type: 'example.qa.controllable.ControllableActor', "default")
            }
        }

        // The five-argument ActorSpec takes an explicit ActorMovability. The two-argument form at
        // actorSpec3 uses the default, which the asserts below expect to be movable.
        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName1', 'myDescription1', [:], ActorSpec.ActorMovability.IMMOVABLE)
        String newImmovableRef = montereyNetwork.createActor(actorSpec)

        ActorSpec actorSpec2 = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName2', 'myDescription2', [:], ActorSpec.ActorMovability.MOVABLE)
        String newMovableRef = montereyNetwork.createActor(actorSpec2)

        ActorSpec actorSpec3 = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName3')
        String newDefaultRef = montereyNetwork.createActor(actorSpec3)

        // The refs are held as plain id strings, so each is wrapped in a BasicActorRef
        // to look up its entity. Only the explicitly immovable actors must report IMMOVABLE true,
        // both from the builder and from createActor.
        assertTrue(montereyNetwork.getActor(new BasicActorRef(initialImmovableRef)).getConfig(Movable.IMMOVABLE))
        assertFalse(montereyNetwork.getActor(new BasicActorRef(initialMovableRef)).getConfig(Movable.IMMOVABLE))
        assertFalse(montereyNetwork.getActor(new BasicActorRef(initialDefaultRef)).getConfig(Movable.IMMOVABLE))
        assertTrue(montereyNetwork.getActor(new BasicActorRef(newImmovableRef)).getConfig(Movable.IMMOVABLE))
        assertFalse(montereyNetwork.getActor(new BasicActorRef(newMovableRef)).getConfig(Movable.IMMOVABLE))
        assertFalse(montereyNetwork.getActor(new BasicActorRef(newDefaultRef)).getConfig(Movable.IMMOVABLE))
    }

    @Test
    public void testCreateActorUsingEffector() {
        startMonterey()

        ActorSpec actorSpec = new ActorSpec('example.qa.controllable.ControllableActor', 'myDisplayName', 'myDescription', [:])
        montereyNetwork.createActor(actorSpec)

        List actorEntities = montereyNetwork.getActors().getMembers() as List
        // The actor created through the effector sits alongside the two startMonterey actors,
        // giving three display names, compared as a set.
        List expectedActors = ['ping', 'pong', 'myDisplayName']
        
        List actorDisplayNames = actorEntities.collect { it.displayName }
        assertEquals(actorDisplayNames as Set, expectedActors as Set)
    }

    @Test
    public void testGetOrCreateActor() {
        startMonterey()
        
        int initialNumActors = montereyNetwork.getActors().getMembers().size()
        // Fixing the id with .id('myid') is what lets the second getOrCreateActor find the
        // existing actor. The count must therefore grow by exactly one and both calls must return
        // equal refs.
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:]) .id('myid')
        
        ActorRef ref = montereyNetwork.getOrCreateActor(actorSpec)
        
        Actor actor = montereyNetwork.getActor(ref)
        ActorRef ref2 = montereyNetwork.getOrCreateActor(actorSpec)
        
        assertEquals(ref2, ref)
        assertEquals(montereyNetwork.getActors().getMembers().size(), initialNumActors+1)
        assertEquals(actor.getDisplayName(), "myDisplayName")
    }
    
    @Test
    public void testGetOrCreateActorInVenue() {
        startMonterey()
        
        int initialNumActors = montereyNetwork.getActors().getMembers().size()
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:]) .id('myid')
        
        // The same idempotence check as testGetOrCreateActor, with the actor also required to
        // report the requested venueId.
        ActorRef ref = montereyNetwork.getOrCreateActorInVenue(actorSpec, venueId)
        
        Actor actor = montereyNetwork.getActor(ref)
        ActorRef ref2 = montereyNetwork.getOrCreateActorInVenue(actorSpec, venueId)
        
        assertEquals(ref2, ref)
        assertEquals(montereyNetwork.getActors().getMembers().size(), initialNumActors+1)
        assertEquals(actor.getDisplayName(), "myDisplayName")
        assertEquals(actor.getAttribute(Actor.VENUE_ID), venueId)
    }
    
    @Test
    public void testCreateActorInVenueUsingEffector() {
        startMonterey()

        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])
        montereyNetwork.createActorInVenue(actorSpec, venueId)

        executeUntilSucceeds(timeout:TIMEOUT) {
            // findExtras returns the members not in the original snapshot; exactly one must
            // appear, placed in venueId.
            List newActors = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities)
            assertEquals(newActors.size(), 1)
            assertEquals(newActors.get(0).getAttribute(Actor.VENUE_ID), venueId)
        }
    }
    
    @Test
    public void testCreateActorInInvalidVenueFails() {
        startMonterey()

        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])
        try {
            // If this call returns normally, fail() raises an AssertionError. The catch below also
            // sees that error and rethrows it, because it holds no TransitionFailureException.
            montereyNetwork.createActorInVenue(actorSpec, "venuedoesnotexist")
            fail()
        } catch (Throwable e) { 
            // Only a failure that Throwables2 finds to contain a TransitionFailureException counts
            // as the expected outcome; any other throwable propagates and fails the test.
            if (Throwables2.getFirstThrowableOfType(e, TransitionFailureException.class) == null) {
                throw e
            }
        }
    }

    @Test
    public void testActorCreatesAnotherActor() {
        startMonterey()
        
        Collection originalActorEntities = montereyNetwork.getActors().getMembers()
        // The first member is whichever the group yields first. Its ACTOR_ID config is what the
        // prodder addresses.
        Entity actor = Iterables.get(originalActorEntities, 0)
        String actorId = actor.getConfig(Actor.ACTOR_ID)
        
        ActorProdder prodder = newProdder()
        // NewActorCommand asks the existing actor itself to create a new actor from the spec,
        // rather than creating it through the network.
        prodder.sendTo(actorId, new NewActorCommand(new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])))

        // Expect a new actor entity to be created, eventually with the right properties
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).size(), 1)
        }
        // The new entity is fetched once its count is confirmed. Its attributes are polled
        // separately because they may fill in after the entity appears.
        Entity newactor = findExtras(montereyNetwork.getActors().getMembers(), originalActorEntities).get(0)
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(newactor.displayName, "myDisplayName")
            assertEquals(newactor.getAttribute(Actor.ACTOR_SPEC)?.type, "example.qa.controllable.ControllableActor")
            assertEquals(newactor.getAttribute(Actor.DESCRIPTION), "myDescription")
            // With one venue, an actor created by another actor lands in that actor's venue,
            // venueEntity.
            assertEquals(newactor.getAttribute(Actor.VENUE_ID), venueEntity.getAttribute(Venue.VENUE_ID))
            assertEquals(newactor.getAttribute(Actor.ACTOR_STATUS), 'RUNNING')
        }
    }
    
    @Test
    public void testTerminatedActorIsRemoved() {
        startMonterey()

        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "myDisplayName", "myDescription", [:])
        montereyNetwork.createActor(actorSpec)
        
        Actor actor = montereyNetwork.getActors().getMembers().find()  { 
            it.displayName == 'myDisplayName'
        }
        // Removal is asserted right after terminate() without polling, so terminate must
        // unregister the entity before it returns.
        actor.terminate()
        
        assertFalse(montereyNetwork.getActors().getMembers().contains(actor))
        assertNull(montereyNetwork.managementContext.getEntity(actor.id))
    }
    
    @Test
    public void testImmovableActorInTerminatedVenueIsRemoved() {
        startMonterey()

        //Have to set this to at least 2     
        montereyNetwork.venueFabric.children.each { it.resize(2) }
        
        // This ActorSpec form takes type, display name, config map and movability, with no
        // description.
        ActorSpec immovableSpec = new ActorSpec(ControllableActor.getCanonicalName(), "immovActor", [:], ActorSpec.ActorMovability.IMMOVABLE)
        ActorRef actorRef = montereyNetwork.createActorInVenue(immovableSpec, venueEntity.getVenueId())
        Actor actor = montereyNetwork.getActors().getMembers().find() {
            it.actorRef ==  actorRef
        }
        // Stopping the venue that hosts an immovable actor must remove the actor from the actors
        // group and from the management context.
        venueEntity.stop()
        
        assertFalse(montereyNetwork.getActors().getMembers().contains(actor))
        assertNull(montereyNetwork.managementContext.getEntity(actor.id))
    }
   
    @Test
    public void testMovableActorInTerminatedVenueIsMoved() {
        startMonterey()

        //Have to set this to at least 2     
        montereyNetwork.venueFabric.children.each { it.resize(2) }
        // Any venue other than venueEntity serves as the expected destination; resizing to 2
        // guarantees such a venue exists.
        Venue venueEntity2 = montereyNetwork.getVenues().find() { it != venueEntity }
        
        ActorSpec movableSpec = new ActorSpec(ControllableActor.getCanonicalName(), "movActor", [:], ActorSpec.ActorMovability.MOVABLE)
        ActorRef actorRef = montereyNetwork.createActorInVenue(movableSpec, venueEntity.getVenueId())
        Actor actor = montereyNetwork.getActor(actorRef)
        // A movable actor keeps its entity identity across the venue stop (assertSame), stays in
        // the group and reports the other venue's id.
        venueEntity.stop()
        
        assertSame(montereyNetwork.managementContext.getEntity(actor.id), actor)
        assertTrue(montereyNetwork.getActors().getMembers().contains(actor))
        assertEquals(actor.getAttribute(Actor.VENUE_ID), venueEntity2.getVenueId())
    }   
    
    @Test
    public void testActorToActorCommunicationInVenueProvisionedByBrooklyn() {
        startMonterey()
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        // The names ping and pong just label the first two members in iteration order, whichever
        // actors they are.
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)

        ActorProdder prodder = newProdder()
        
        // Pong is told to forward to the prodder before ping sends, so "abc" travels ping to pong
        // to prodder. Sending in the other order could deliver the message to pong before
        // forwarding is set.
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))
        
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    @Test
    public void testVenueAttributesAreSet() {
        startMonterey()
        
        executeUntilSucceeds(timeout:TIMEOUT) {
            // The broker URLs are recomputed on each poll. The venue must list them in the same
            // order, with the first one as its primary.
            List brokerUrls = embeddedBrokerFactory.getBrokers().values().collect { it.getUrl() }
            
            assertEquals(venueEntity.getAttribute(Venue.VENUE_ID), venueId)
            assertEquals(venueEntity.getAttribute(Venue.BROKER_URLS) as List, brokerUrls)
            assertEquals(venueEntity.getAttribute(Venue.PRIMARY_BROKER_URL), brokerUrls.get(0))
            assertEquals(venueEntity.getAttribute(Venue.PLANNED_TERMINATING), false)
            assertEquals(venueEntity.getAttribute(Venue.TERMINATED), false)
        }
    }
    
    @Test()
    public void testActorMigration() {
        startMonterey()
        
        //Have to set this to at least 2     
        montereyNetwork.venueFabric.children.each {it.resize(2)}
        // The venue that is not venueEntity becomes the migration target; its id comes from
        // config, as venueId's does.
        Venue venueEntity2 = montereyNetwork.venues.find() { it != venueEntity }
        String venueId2 = venueEntity2.getConfig(Venue.VENUE_ID)
        
        List actorEntities = montereyNetwork.getActors().getMembers() as List
        String pingId = Iterables.get(actorEntities, 0).getConfig(Actor.ACTOR_ID)
        String pongId = Iterables.get(actorEntities, 1).getConfig(Actor.ACTOR_ID)
        Actor pingActor = Iterables.get(actorEntities, 0)
        
        
        // migrate takes the source venue id and then the target venue id.
        pingActor.migrate(venueId, venueId2)
        
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(pingActor.getAttribute(Actor.VENUE_ID), venueId2)
            // After migration the target venue's actors group must hold only ping, so pong stayed
            // in the original venue.
            assertEquals(venueEntity2.getActorsGroup().getMembers() as Set, ImmutableSet.of(pingActor))
        }
        
        //afterwards communication still works
        ActorProdder prodder = newProdder()
        
        prodder.sendTo(pongId, new ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new SendCommand(new BasicActorRef(pongId), "abc"))
        
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    @Test
    public void testMontereyStatusSensor() {
        // Each latch gates a stage of the lifecycle so the test can observe the status between
        // stages.
        CountDownLatch venueLatch = new CountDownLatch(1)
        CountDownLatch venueStopLatch = new CountDownLatch(1)
        CountDownLatch brokerLatch = new CountDownLatch(1)
        
        // Factories that block until their latch is released, so intermediate statuses can be
        // observed; their venues are StopLatchVenues, whose stop waits for venueStopLatch
        Closure waitingVenueFactory = { Map flags, Entity cluster ->
            venueLatch.await()
            Venue venue = new StopLatchVenue([venueId: IdGenerator.makeRandomId(8), jmxConnectorUrl: jmxService.getJmxServiceUrl(),
                    mbeanServer: jmxService.getMBeanServer(), brokerFactory: embeddedBrokerFactory] << flags, cluster, venueStopLatch)
            venue.setMontereyEntityRegistry(montereyNetwork.montereyEntityRegistry)
            return venue
        }
        Closure waitingBrokerFactory = { Map flags, Entity cluster ->
            brokerLatch.await()
            brokerFactory.newEntity(flags, cluster)
        }
        
        // The finally releases every latch, so factory closures still blocked after a failed
        // assertion do not stay stuck on await.
        try {
            def builder = new MontereyConfig()
            // The network is built directly with the waiting factories instead of through
            // startMonterey, so venueEntity and venueId are not set in this test.
            montereyNetwork = builder.network(venueFactory: waitingVenueFactory, brokerFactory: waitingBrokerFactory, app) {
                brokers(ActiveMQBroker)
                actors(defaultStrategy: "pojo")
            }
    
            // START is invoked as a Task and runs asynchronously; it cannot finish while the
            // factories are blocked, which is what keeps the status at "Starting".
            Task startTask = app.invoke(Startable.START, [locations: [loc]])
            
            executeUntilSucceeds (timeout:TIMEOUT) {
                assertEquals(montereyNetwork.getAttribute(MontereyNetwork.NETWORK_STATUS), "Starting")
            }
            
            // Releasing only the broker factory moves the status to "No venues", because venue
            // creation is still blocked.
            brokerLatch.countDown()
            executeUntilSucceeds(timeout:TIMEOUT) {
                assertEquals(montereyNetwork.getAttribute(MontereyNetwork.NETWORK_STATUS), "No venues")
            }
            
            venueLatch.countDown()
            executeUntilSucceeds(timeout:TIMEOUT) {
                assertEquals(montereyNetwork.getAttribute(MontereyNetwork.NETWORK_STATUS), "Running")
            }
            
            // get() waits for start to complete and surfaces any failure raised during start.
            startTask.get()
        

            // STOP is invoked with an empty argument map, and the status passes through "Stopping"
            // before "Stopped".
            montereyNetwork.invoke(Startable.STOP, MutableMap.of())
            executeUntilSucceeds(timeout:TIMEOUT) {
                assertEquals(montereyNetwork.getAttribute(MontereyNetwork.NETWORK_STATUS), "Stopping")
            }
            
            venueStopLatch.countDown()
            executeUntilSucceeds(timeout:TIMEOUT) {
                assertEquals(montereyNetwork.getAttribute(MontereyNetwork.NETWORK_STATUS), "Stopped")
            }
        } finally {
            venueLatch.countDown()
            venueStopLatch.countDown()
            brokerLatch.countDown()
        }
    }
    
    private void startMonterey() {
        startMonterey {
            brokers(ActiveMQBroker)   
            actors(defaultStrategy: "pojo") {
                // Both actors get the same config message 'Ping!' and differ only in name and
                // description. testInitialActorsAreCreated relies on those descriptions.
                start(type: 'example.qa.controllable.ControllableActor', description: 'The ping actor', config:[message:'Ping!'], "ping")
                start(type: 'example.qa.controllable.ControllableActor', description: 'The pong actor', config:[message:'Ping!'], "pong")
            }
        }
        // The first venue in the returned list becomes venueEntity, and its VENUE_ID config is
        // cached in venueId.
        List venueEntities = montereyNetwork.getVenues()
        venueEntity = venueEntities.get(0)
        venueId = venueEntity.getConfig(Venue.VENUE_ID)
    }
    /**
     * Unwraps the throwable: for an ExecutionException or InvokerInvocationException that has a cause,
     * returns the cause unwrapped by TestUtils.unwrapThrowable; otherwise returns the throwable itself.
     */
    private Throwable unwrapThrowable(Throwable t) {
        // A throwable without a cause is returned as is. Only the two wrapper types are unwrapped;
        // for example, an ExecutionException caused by X yields TestUtils.unwrapThrowable(X).
        if (t.getCause() == null) { 
            return t 
        } else if (t instanceof ExecutionException) {
            return TestUtils.unwrapThrowable(t.getCause())
        } else if (t instanceof InvokerInvocationException) {
            return TestUtils.unwrapThrowable(t.getCause())
        } else {
            return t
        }
    }
}
