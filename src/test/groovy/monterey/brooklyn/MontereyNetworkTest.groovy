/*
 * TestNG tests that build a Monterey network into a bare application through the MontereyConfig
 * builder and start it on localhost provisioning locations. They poll until the network reports
 * SERVICE_UP, then stop it and check that the flag is false. setup gives each test method fresh
 * locations and a fresh application, and shutdown stops the application only when montereyNetwork
 * is set. Helper methods scan every entity in the local management context, keeping those of one
 * type whose locations fall inside a given location.
 */
package monterey.brooklyn

import static org.testng.Assert.*

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.basic.legacy.JavaApp
import brooklyn.entity.messaging.JMSBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.location.Location
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.management.internal.LocalManagementContext
import brooklyn.test.TestUtils

import com.google.common.collect.Iterables

import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class MontereyNetworkTest {
    /**
     * Polling limit in milliseconds for the executeUntilSucceeds calls, here 5000.
     */
    private static int TIMEOUT = 5*1000
    
    AbstractApplication app
    MontereyNetwork montereyNetwork
    LocalhostMachineProvisioningLocation loc
    LocalhostMachineProvisioningLocation loc2
      
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // Each location offers ten localhost machines; the two locations differ only by name.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:"localhost")
        loc2 = new LocalhostMachineProvisioningLocation(name:'ny', count:10, address:"localhost")
        
        // An empty anonymous subclass gives a concrete application to own the network's entities.
        app = new AbstractApplication() { }
    }

    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        if (montereyNetwork != null) app.stop()
    }
    
    @Test
    public void canStartupAndShutdownWithSizeZero() {
        def builder = new MontereyConfig()
        // Zero venues and zero brokers per location, so the network must report up with nothing
        // provisioned.
        montereyNetwork = builder.network(initialNumVenuesPerLocation:0, initialNumBrokersPerLocation:0, app) {
            brokers ActiveMQBroker
            bundles {
                url("wrap:mvn:monterey/monterey-actors/4.0.0-M2")
            }
            actors (defaultStrategy : "pojo" ) {
                type ("example.qa.controllable.ControllableActor")
            }
        }
        app.start([loc])
        // Retries the closure until its assertion passes or TIMEOUT elapses.
        TestUtils.executeUntilSucceeds ( timeout:TIMEOUT ) {
            assertTrue montereyNetwork.getAttribute(JavaApp.SERVICE_UP)
        }

        // Stop it
        app.stop()
        // Checked once with no polling, so the attribute must already be false when stop returns.
        assertFalse montereyNetwork.getAttribute(JavaApp.SERVICE_UP)
    }

    @Test(groups=["Integration"])
    public void canStartupAndShutdown() {
        def builder = new MontereyConfig()
        
        montereyNetwork = builder.network(app) {
            brokers ActiveMQBroker
        }
        app.start([loc])

        TestUtils.executeUntilSucceedsWithShutdown ( montereyNetwork, timeout:TIMEOUT ) {
            assertTrue montereyNetwork.getAttribute(JavaApp.SERVICE_UP)

            // With the default builder settings the test expects exactly one venue and one broker
            // in loc.
            assertEquals findVenuesIn(loc).size(), 1
            assertEquals findBrokersIn(loc).size(), 1
            
            Venue venue = Iterables.get(findVenuesIn(loc), 0)
            assertTrue venue.getAttribute(Venue.SERVICE_UP)
        }
        
        // Also checked without retry, after the polling block has finished.
        assertFalse montereyNetwork.getAttribute(JavaApp.SERVICE_UP)
    }

    @Test(enabled=false, dependsOnMethods=["canStartupAndShutdown"], groups=["Integration","WIP"])
    public void canStartupInMultipleLocations() {
        def builder = new MontereyConfig()
        
        montereyNetwork = builder.network(app) {
            brokers ActiveMQBroker
        }
        // With two locations the test expects one venue and one broker in each.
        app.start([loc,loc2])
        
        TestUtils.executeUntilSucceedsWithShutdown ( montereyNetwork, timeout:TIMEOUT ) {
            assertEquals findVenuesIn(loc).size(), 1
            assertEquals findBrokersIn(loc).size(), 1
    
            assertEquals findVenuesIn(loc2).size(), 1
            assertEquals findBrokersIn(loc2).size(), 1
        }
    }
    
    private Collection<Venue> findVenuesIn(Location loc) {
        List venues = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            if (it instanceof Venue && isEntityInLocation(it, loc)) venues << it
        }
        return venues
    }
    
    private Collection<JMSBroker> findBrokersIn(Location loc) {
        List brokers = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            if (it instanceof JMSBroker && isEntityInLocation(it, loc)) brokers << it
        }
        return brokers
    }
    
    private Collection<Actor> findActors() {
        Collection actors = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            if (it instanceof Actor) actors << it
        }
        return actors
    }
    
    private boolean isEntityInLocation(Entity entity, Location loc) {
        // find returns the first matching location or null, so the entity counts if any one of its
        // locations is contained in loc.
        return entity.locations.find { loc.containsLocation ( it ) } != null
    }
}
