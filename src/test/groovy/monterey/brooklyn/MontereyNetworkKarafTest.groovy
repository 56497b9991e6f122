/*
 * Tests that a Monterey network built through the MontereyConfig builder inside a managed test
 * application can be started on localhost provisioning locations and stopped again. Each test
 * polls until the network reports SERVICE_UP, checks how many venues and brokers came up in each
 * location, and then stops it. Setup gives every test a fresh application and two locations, and
 * teardown destroys the application. The private helpers scan every entity in the application's
 * local management context, filtering by type and by location.
 */
package monterey.brooklyn

import static brooklyn.entity.trait.Startable.SERVICE_UP
import static brooklyn.test.TestUtils.*
import static org.testng.Assert.*

import brooklyn.entity.Entity
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.messaging.jms.JMSBroker
import brooklyn.location.Location
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.management.internal.LocalManagementContext
import brooklyn.test.entity.TestApplication
import com.google.common.collect.Iterables
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class MontereyNetworkKarafTest {
    /**
     * Five seconds, in milliseconds; each polling block gets this long to succeed.
     */
    private static int TIMEOUT = 5*1000

    TestApplication app

    MontereyNetwork montereyNetwork
    LocalhostMachineProvisioningLocation loc
    LocalhostMachineProvisioningLocation loc2

    @BeforeMethod(alwaysRun=true)
    void setup() {
        // count:10 lets each location hand out up to ten localhost machines; the two locations
        // differ only by name.
        loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address: "localhost")
        loc2 = new LocalhostMachineProvisioningLocation(name:'ny', count:10, address: "localhost")
        app = ApplicationBuilder.newManagedApp(TestApplication.class)
    }
    
    @AfterMethod(alwaysRun=true)
    void shutdown() {
        // alwaysRun makes teardown run after failed tests too; the null check covers setup failing
        // before the application was built.
        if (app != null) Entities.destroyAll(app)
    }

    @Test
    void canStartupAndShutdownWithSizeZero() {
        def builder = new MontereyConfig()
        // Zero venues and zero brokers per location, so the network should report up without
        // provisioning either.
        montereyNetwork = builder.network(
        	initialNumVenuesPerLocation : 0,
    		initialNumBrokersPerLocation : 0,
            app) {
            	brokers ActiveMQBroker
            	bundles {
            		url 'wrap:mvn:monterey/monterey-actors/4.0.0-M4'
            	}
				actors (defaultStrategy: "pojo") {
					type 'example.qa.controllable.ControllableActor'
				}
            }
        
        app.start([loc])
        
        // SERVICE_UP may be set after start returns, so the assertion is retried until it passes
        // or TIMEOUT runs out.
        executeUntilSucceeds(timeout:TIMEOUT) {
            assertTrue montereyNetwork.getAttribute(SERVICE_UP)
        }
        
        app.stop()
        
        // Checked once with no polling, so the attribute must already be false when stop returns.
        assertFalse montereyNetwork.getAttribute(SERVICE_UP)
    }
    
    @Test(groups = "Integration")
    void canStartupAndShutdown() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            	brokers ActiveMQBroker
            }
        app.start([loc])
        
        // The assertion after this block expects the network down, so it relies on this helper
        // stopping the network it is given.
        executeUntilSucceedsWithShutdown(timeout:TIMEOUT, montereyNetwork) {
            assertTrue montereyNetwork.getAttribute(SERVICE_UP)
            // With no per-location counts given, the single location is expected to hold exactly
            // one venue and one broker.
            assertEquals findVenuesIn(loc).size(), 1
            assertEquals findBrokersIn(loc).size(), 1
            
            Venue venue = Iterables.get(findVenuesIn(loc), 0)
	    	assertTrue venue.getAttribute(Venue.SERVICE_UP)
        }
        
        assertFalse montereyNetwork.getAttribute(SERVICE_UP)
    }

    /**
     * Disabled; when enabled it only runs after canStartupAndShutdown has passed.
     */
    @Test(enabled = false, dependsOnMethods = 'canStartupAndShutdown', groups = ["Integration", "WIP"])
    void canStartupInMultipleLocations() {
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(app) {
            brokers ActiveMQBroker
        }
        app.start([loc, loc2])
        
        executeUntilSucceedsWithShutdown(timeout:TIMEOUT, montereyNetwork) {
            assertEquals findVenuesIn(loc).size(), 1
            assertEquals findBrokersIn(loc).size(), 1
            assertEquals findVenuesIn(loc2).size(), 1
            assertEquals findBrokersIn(loc2).size(), 1
        }
    }
	
    /**
     * Rescans all managed entities on every call, so repeated calls inside a polling block see
     * entities as they appear.
     */
    private Collection<Venue> findVenuesIn(Location loc) {
        List result = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            if (it instanceof Venue && isEntityInLocation(it, loc)) result << it
        }
        result
    }
    
    private Collection<JMSBroker> findBrokersIn(Location loc) {
        List result = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            // Matches any MessageBroker, so every broker type is counted.
            if (it instanceof MessageBroker && isEntityInLocation(it, loc)) result << it
        }
        result
    }
    
    private Collection<Actor> findActors() {
        Collection result = []
        ((LocalManagementContext)app.getManagementContext()).getEntities().each {
            if (it instanceof Actor) result << it
        }
        result
    }
    
    private boolean isEntityInLocation(Entity entity, Location loc) {
        // True when at least one of the entity's locations lies inside loc; an entity with no
        // locations is never counted.
        entity.locations.find { loc.containsLocation(it) } != null
    }
}
