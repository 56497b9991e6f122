/*
 * Checks that moving an actor between two in-memory venues ends instead of hanging when a venue's
 * JMX MBean disappears partway through the move. Each test runs actor.move on a background thread
 * and waits on a latch until the FailingActor reaches its resume or suspend hook. It then
 * unregisters the destination or source venue's MBean and releases the latch. The worker must
 * finish within TIMEOUT_MS and may only fail with a TransitionFailureException in its cause chain;
 * any other throwable is passed back through an AtomicReference and rethrown. FailingActor's
 * latches are static, so they are reset before and after every test.
 */
package monterey.brooklyn

import brooklyn.event.adapter.JmxHelper
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.inmemory.InmemoryVenue
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test
import example.qa.controllable.FailingActor
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.util.text.Identifiers
import monterey.util.Throwables2
import monterey.control.TransitionFailureException
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.TimeUnit

class FailureHandlingInmemoryTest extends InmemoryFixture {

    InmemoryVenue venue1
    InmemoryVenue venue2 
    
    @Override
    @BeforeMethod(alwaysRun=true)
    void setup() {
        super.setup()
        FailingActor.resetLatches()
        
        // Two venues per location give the move a separate source and destination, taken from the
        // first two entries of getVenues().
        createMonterey(initialNumVenuesPerLocation: 2) {
            brokers ActiveMQBroker
            actors defaultStrategy: 'pojo'
        }
        app.start([loc])
        
        List venues = montereyNetwork.getVenues()
        venue1 = venues.get(0)
        venue2 = venues.get(1)
    }

    @Override
    @AfterMethod(alwaysRun=true)
    void shutdown() {
        super.shutdown()
        FailingActor.resetLatches()
    }
    
    @Test
    public void testDoesNotHangOnMigrateActorWhenDestinationVenueMBeanUnreachable() throws Throwable {
        ActorRef ref1 = createFailingActor(venue1.getVenueId(), [latchOnResume: true])
        Actor actor = montereyNetwork.getActor(ref1)
        final AtomicReference unexpectedException = new AtomicReference()
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    actor.move(venue2)
                    // A normal return counts as failure: the AssertionError thrown here carries no
                    // TransitionFailureException, so it ends up in unexpectedException.
                    Assert.fail()
                } catch (Throwable e) {
                    if (Throwables2.getFirstThrowableOfType(e, TransitionFailureException.class) == null) {
                        unexpectedException.set(e)
                    }
                }
            }})
        
        try {
            t.start()
            
            // Waiting here means the MBean is removed while the actor is inside resume on the
            // destination, not before the move starts.
            Assert.assertTrue(FailingActor.latchResumeCalled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
            unregisterVenueMBean(venue2)
            FailingActor.latchResumeContinued.countDown()
            
        } catch (Throwable e) {
            // Even when the main thread fails, the worker is joined and checked, so a hung move is
            // reported before the original error is rethrown.
            t.join(TIMEOUT_MS)
            t.interrupt()
            Assert.assertFalse(t.isAlive())
            throw e
        }
        
        t.join(TIMEOUT_MS)
        t.interrupt()
        // If move is still blocked after TIMEOUT_MS, the thread stays alive and this assertion
        // fails the test as a hang.
        Assert.assertFalse(t.isAlive())
        if (unexpectedException.get() != null) {
            throw new Exception("Actor.move threw unexpected", unexpectedException.get())
        }
                
        montereyNetwork.stop()
    }
    
    @Test
    public void testDoesNotHangOnMigrateActorWhenSourceVenueMBeanUnreachable() throws Throwable {
        // The raw venue is captured up front so it can be killed on both the success and the
        // failure path.
        monterey.venue.Venue rawVenue = venue1.venue
        ActorRef ref1 = createFailingActor(venue1.getVenueId(), [latchOnSuspend: true])
        Actor actor = montereyNetwork.getActor(ref1)
        final AtomicReference unexpectedException = new AtomicReference()
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    actor.move(venue2)
                    Assert.fail()
                } catch (Throwable e) {
                    if (Throwables2.getFirstThrowableOfType(e, TransitionFailureException.class) == null) {
                        unexpectedException.set(e)
                    }
                }
            }})
        
        try {
            try {
                t.start()
                
                Assert.assertTrue(FailingActor.latchSuspendCalled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
                unregisterVenueMBean(venue1)
                FailingActor.latchSuspendContinued.countDown()
                
            } catch (Throwable e) {
                t.join(TIMEOUT_MS)
                t.interrupt()
                Assert.assertFalse(t.isAlive())
                throw e
            }
            
            t.join(TIMEOUT_MS)
            t.interrupt()
            Assert.assertFalse(t.isAlive())
            if (unexpectedException.get() != null) {
                throw new Exception("Actor.move threw unexpected", unexpectedException.get())
            }
                    
            montereyNetwork.stop()
        } catch (Throwable e) {
            rawVenue.kill()
            throw e
        }
        
        rawVenue.kill()
    }
    
    private void unregisterVenueMBean(Venue venue) {
        JmxHelper jmxHelper = new JmxHelper(venue)
        jmxHelper.connect()
        // Only the venue's MBean is removed; the venue itself keeps running, so its JMX view
        // becomes unreachable.
        jmxHelper.getConnection().unregisterMBean(Venues.getVenueMBeanName(venue.getVenueId()))
        jmxHelper.disconnect()
    }
    
    private ActorRef createFailingActor(String venueId, Map config = [:]) {
        // The config map chooses which hook FailingActor blocks in, and the name gets a random
        // four-character suffix.
        ActorSpec actorSpec = new ActorSpec(FailingActor.getName(), "actor-"+Identifiers.makeRandomId(4), config)
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
}
