/*
 * Tests that an enricher attached to each actor publishes a derived workload attribute that starts
 * at zero, follows the share of time spent handling messages, and keeps climbing once messages
 * queue up. Setup starts an in-memory network with two venues per location, and its post-start
 * listener adds the enricher to every actor. It then creates a prodder and a single-threaded
 * scheduler. Each test creates actors in the first venue, drives them with periodic sleep
 * commands, and polls the attribute until its assertions hold. Shutdown stops the scheduler before
 * the fixture tears down the network.
 */
package monterey.brooklyn.enricher

import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.test.TestUtils
import brooklyn.util.IdGenerator
import example.qa.controllable.Commands
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.Actor
import monterey.brooklyn.Venue
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import monterey.logging.Logger
import monterey.logging.LoggerFactory
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

import java.math.BigDecimal
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executors

class ActorWorkloadEnricherTest extends InmemoryFixture {

    private static final Logger LOG = new LoggerFactory().getLogger(ActorWorkloadEnricherTest.class)

    AttributeSensor<Double> workloadSensor = new BasicAttributeSensor<Double>(Double.class, "monterey.actor.derivedWorkload", "derived workload")
    
    ActorProdder prodder
    ScheduledExecutorService executor
    
    @Override
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        super.setup()
        
        // The listener runs as each actor starts, so every actor the tests create later reports
        // workloadSensor without extra wiring.
        startMonterey(initialNumVenuesPerLocation:2, 
                actorPostStartListener: { Actor actor -> actor.addEnricher(new ActorWorkloadEnricher(workloadSensor)) }  ) {

                actors(defaultStrategy: "pojo") {
                    type("example.qa.controllable.ControllableActor")
                }
        }
        
        prodder = newProdder()
        executor = Executors.newSingleThreadScheduledExecutor()
    }
    
    @Override
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // The null check covers a setup that failed before the executor existed; shutdownNow
        // interrupts any send still in flight.
        if (executor != null) executor.shutdownNow()
        super.shutdown()
    }
    
    @Test
    void testActorWorkloadInitializedToZero() {
        ActorRef ref1 = createControllableActor()
        ActorRef ref2 = createControllableActor()
        
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            Assert.assertEquals(montereyNetwork.getActor(ref1).getAttribute(workloadSensor), 0d)
            Assert.assertEquals(montereyNetwork.getActor(ref2).getAttribute(workloadSensor), 0d)
        } 
    }
    
    @Test
    void testActorWorkloadUsesTimePerMsg() {
        Double PRECISION = new BigDecimal("0.1")
        
        ActorRef actorRef = createControllableActor()
        Actor actor = montereyNetwork.getActor(actorRef)
        // A 20 ms sleep sent every 100 ms keeps the actor busy about 0.2 of the time, so the
        // accepted band is 0.1 to 0.3.
        Future<?> future = scheduleSleepMsgs(actorRef, 20, 100)
        
        // Gives the enricher a second of samples before the polling starts.
        Thread.sleep(1000)
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            double expected = new BigDecimal("0.2")
            double actual = actor.getAttribute(workloadSensor)
            System.out.println("actual="+actual)
            assertOrdered(expected - PRECISION, actual, expected + PRECISION)
        }
        
        // Stops the first schedule so only the second load shapes the next reading; that schedule
        // then runs until shutdown.
        future.cancel(false)
        // A 50 ms sleep every 100 ms means about half the time is busy, accepted between 0.4 and
        // 0.6.
        scheduleSleepMsgs(actorRef, 50, 100)
        
        Thread.sleep(1000)
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            double expected = new BigDecimal("0.5")
            double actual = actor.getAttribute(workloadSensor)
            System.out.println("actual2="+actual)
            assertOrdered(expected - PRECISION, actual, expected + PRECISION)
        }
    }
    
    /**
     * Checks there is some difference between workloads once queue starts building up.
     * Difficult to make assertions more precise than this!
     */
    @Test
    void testWorkloadUsesMsgQueueLength() {
        int PRECISION = new BigDecimal("0.1")
        
        ActorRef actorRef = createControllableActor()
        Actor actor = montereyNetwork.getActor(actorRef)
        // Each message takes 200 ms but arrives every 100 ms, so the queue grows steadily.
        Future<?> future = scheduleSleepMsgs(actorRef, 200, 100)
        
        TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
            assertOrdered(new BigDecimal("1.0"), actor.getAttribute(workloadSensor))
        }
        
        // Each of three rounds records the current workload, then waits for a reading at least as
        // large.
        for (int i = 0; i < 3; i++) {
            Double workload = actor.getAttribute(workloadSensor)
            TestUtils.executeUntilSucceeds(timeout:TIMEOUT_MS) {
                double newWorkload = actor.getAttribute(workloadSensor)
                assertOrdered(workload, newWorkload)
            }
        }
    }
    
    private Future<?> scheduleSleepMsgs(ActorRef actorRef, long sleepTime, long period) {
        // The first send goes out at once, since the initial delay is 0.
        executor.scheduleAtFixedRate( {
            try {
                return prodder.sendTo(actorRef, new Commands.SleepCommand(sleepTime))
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt()
            } catch (Exception ex) {
                LOG.warn("Error during prodder.sendTo($actorRef): $ex", ex)
            }
            
        }, 0, period, TimeUnit.MILLISECONDS)
    }
    
    /**
     * Passes when the values never decrease, for example (0.1, 0.22, 0.3). On failure, the message
     * lists every value.
     */
    private void assertOrdered(double... vals) {
        double prev = Double.NEGATIVE_INFINITY
        for (double val in vals) {
            Assert.assertTrue(val >= prev, ""+Arrays.asList(vals))
            prev = val
        }
    }
    
    private ActorRef createControllableActor() {
        Venue venue = montereyNetwork.getVenues().get(0)
        String venueId = venue.getVenueId()
        ActorSpec actorSpec = new ActorSpec("example.qa.controllable.ControllableActor", "actor-"+IdGenerator.makeRandomId(4))
        
        return montereyNetwork.createActorInVenue(actorSpec, venueId)
    }
}
