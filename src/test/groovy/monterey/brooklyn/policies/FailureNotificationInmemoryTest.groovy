/*
 * Tests, against an in-memory Monterey network with two venues, that failures show up both as
 * entity attributes and as HA failure events. Setup builds the network with an ActiveMQ broker,
 * starts the app, keeps the first two venues and subscribes one recording listener to
 * ENTITY_FAILED and ENTITY_RECOVERED. Each test breaks something (kills a venue, removes its JMX
 * MBean, or kills the venue hosting an actor), then waits for the matching attribute and for an
 * ENTITY_FAILED event naming the broken entity. The assert helpers fold a component predicate and
 * a description predicate into one predicate over FailureDescriptor.
 */
package monterey.brooklyn.policies

import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.event.Sensor
import brooklyn.event.adapter.JmxHelper
import brooklyn.policy.ha.HASensors
import brooklyn.policy.ha.HASensors.FailureDescriptor
import brooklyn.test.EntityTestUtils
import brooklyn.util.text.Identifiers
import com.google.common.base.Predicate
import com.google.common.base.Predicates
import example.qa.controllable.ControllableActor
import example.qa.controllable.FailingActor
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.Actor
import monterey.brooklyn.Venue
import monterey.brooklyn.Venues
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.inmemory.InmemoryVenue
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class FailureNotificationInmemoryTest extends InmemoryFixture {
    
    private static int TIMEOUT = 10*1000
    
    InmemoryVenue venue1
    InmemoryVenue venue2
    RecordingEventListener recordingEventListener
    
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        // Two venues let venue1 fail while venue2 acts as a control that must stay up.
        createMonterey(initialNumVenuesPerLocation:2) {
            brokers(ActiveMQBroker)
            actors(defaultStrategy:"pojo")
        }
        app.start([loc])
        
        List venues = montereyNetwork.getVenues()
        venue1 = venues.get(0)
        venue2 = venues.get(1)
        
        recordingEventListener = new RecordingEventListener()
        // A null producer subscribes to these sensors on every entity, so the one listener records
        // failures of venues and actors alike.
        app.getManagementContext().getSubscriptionManager().subscribe(null, HASensors.ENTITY_FAILED, recordingEventListener)
        app.getManagementContext().getSubscriptionManager().subscribe(null, HASensors.ENTITY_RECOVERED, recordingEventListener)
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        super.shutdown()
    }

    @Test
    public void testKilledVenueReportsServiceDown() {
        venue1.kill()
        
        EntityTestUtils.assertAttributeEqualsEventually(venue1, Venue.SERVICE_UP, false)
        // Checked once, not eventually, right after venue1 is seen down, to show the failure
        // stayed confined to venue1.
        EntityTestUtils.assertAttributeEquals(venue2, Venue.SERVICE_UP, true)

        // The null description predicate accepts any failure description.
        assertHasEventEventually(HASensors.ENTITY_FAILED, Predicates.equalTo(venue1), null)
    }
    
    @Test
    public void testUnreachableVenueReportsServiceDown() {
        // This leaves the venue process running but removes its MBean, and the test expects that
        // alone to mark venue1 as down.
        unregisterVenueMBean(venue1)
        try {
            EntityTestUtils.assertAttributeEqualsEventually(venue1, Venue.SERVICE_UP, false)
            EntityTestUtils.assertAttributeEquals(venue2, Venue.SERVICE_UP, true)
    
            assertHasEventEventually(HASensors.ENTITY_FAILED, Predicates.equalTo(venue1), null)
        } finally {
            // Killing venue1 in finally stops the venue whatever the assertions did.
            venue1.kill()
        }
    }
    
    @Test
    public void testActorsAtKilledVenueReportFailure() {
        // The actor is placed on venue1 explicitly so that killing that venue is what fails it.
        ActorRef ref1 = createControllableActor(venue1.getVenueId())
        Actor actor1 = montereyNetwork.getActor(ref1)
        venue1.kill()
        
        EntityTestUtils.assertAttributeEqualsEventually(actor1, Actor.FAILED, true)

        assertHasEventEventually(HASensors.ENTITY_FAILED, Predicates.equalTo(actor1), null)
    }
    
    private void unregisterVenueMBean(Venue venue) {
        JmxHelper jmxHelper = new JmxHelper(venue)
        jmxHelper.connect()
        // The MBean name is derived from the venue id, the same id the actor-placement helpers
        // take.
        jmxHelper.getConnection().unregisterMBean(Venues.getVenueMBeanName(venue.getVenueId()))
        jmxHelper.disconnect()
    }
    
    private ActorRef createControllableActor(String venueId, Map config) {
        // The random four-character suffix gives each created actor a distinct name.
        ActorSpec actorSpec = new ActorSpec(ControllableActor.getName(), "actor-"+Identifiers.makeRandomId(4), config)
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
    
    private ActorRef createFailingActor(String venueId, Map config) {
        ActorSpec actorSpec = new ActorSpec(FailingActor.getName(), "actor-"+Identifiers.makeRandomId(4), config)
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }

    /**
     * Unlike assertHasEventEventually, this checks the recorded events once without waiting.
     */
    private void assertHasEvent(Sensor<?> sensor, Predicate<Object> componentPredicate, Predicate<? super CharSequence> descriptionPredicate) {
        recordingEventListener.assertHasEvent(sensor, new Predicate<FailureDescriptor>() {
            @Override public boolean apply(FailureDescriptor input) {
                return matches(input, componentPredicate, descriptionPredicate)
            }})
    }
    
    private void assertHasEventEventually(Sensor<?> sensor, Predicate<Object> componentPredicate, Predicate<? super CharSequence> descriptionPredicate) {
        recordingEventListener.assertHasEventEventually(sensor, new Predicate<FailureDescriptor>() {
            @Override public boolean apply(FailureDescriptor input) {
                return matches(input, componentPredicate, descriptionPredicate)
            }
            // Describes the combined condition for assertion messages, e.g.
            // componentMatches(equalTo(venue1)) && descriptionMatches(null).
            @Override public String toString() {
                return "componentMatches("+componentPredicate+") && descriptionMatches("+descriptionPredicate+")"
            }})
    }
    
    // A null predicate matches anything
    private boolean matches(FailureDescriptor actual, Predicate<Object> componentPredicate, Predicate<? super CharSequence> descriptionPredicate) {
        // With componentPredicate equalTo(venue1) and a null description predicate, a descriptor
        // for venue1 with any description gives true, one for venue2 gives false.
        return (componentPredicate == null || componentPredicate.apply(actual.getComponent())) &&
                (descriptionPredicate == null || descriptionPredicate.apply(actual.getDescription()))
    }
    
    private ActorRef createControllableActor(String venueId) {
        // An empty map passes no actor config.
        return createControllableActor(venueId, [:])
    }
    
    private ActorRef createFailingActor(String venueId) {
        return createFailingActor(venueId, [:])
    }

}
