/*
 * Test fixture that runs a Monterey network under a persisting Brooklyn management context, then
 * tears it down and rebinds it from saved mementos. setUp gives each TestNG test a fresh temp
 * memento dir, persisting context, localhost location and test application. Every startMonterey
 * overload ends in the closure form. rebind() swaps in new app, managementContext, montereyNetwork
 * and loc objects, so references held from before it go stale.
 */
package monterey.brooklyn

import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.rebind.RebindTestUtils
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.management.internal.LocalManagementContext
import brooklyn.test.entity.TestApplication

import monterey.brooklyn.util.ActorProdder
import monterey.venue.jms.activemq.ActiveMqAdmin

import com.google.common.base.Predicates
import com.google.common.collect.Iterables
import com.google.common.io.Files

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod

import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

public class RebindableKarafFixture {

	public static final Logger log = LoggerFactory.getLogger(RebindableKarafFixture.class)
	
	protected ClassLoader classLoader = getClass().getClassLoader()
	
	protected File mementoDir
	protected LocalManagementContext managementContext
	protected TestApplication app
	protected MontereyNetwork montereyNetwork
	protected LocalhostMachineProvisioningLocation loc

	@BeforeMethod(alwaysRun=true)
	public void setUp() throws Exception {
        // Each test method gets its own memento directory, so persisted state never leaks between
        // tests; tearDown deletes it.
        mementoDir = Files.createTempDir()
		managementContext = RebindTestUtils.newPersistingManagementContext(mementoDir, classLoader)
		
		// rebind() finds this location again by the name 'london'.
		loc = new LocalhostMachineProvisioningLocation(name:'london', address:"localhost")
        app = new TestApplication()
	}
	
	@AfterMethod(alwaysRun=true)
	public void tearDown() throws Exception {
        // The null checks cover a setUp that failed before these fields were assigned, since
        // alwaysRun runs tearDown anyway.
        if (app != null) Entities.destroyAll(app)
        if (mementoDir != null) RebindTestUtils.deleteMementoDir(mementoDir)
	}

    protected void startMonterey(Map<String,?> networkArgs) {
        startMonterey(networkArgs) {
            brokers ActiveMQBroker
            bundles { url 'wrap:mvn:monterey/monterey-actors/4.0.0-M4' }
        }
    }

    protected void startMonterey(Map<String,?> networkArgs, Class brokerClazz, List<String> bundleUrls, List<String> actorTypes) {
        startMonterey(networkArgs) {
            brokers brokerClazz
            bundles { for (String bundle : bundleUrls) url(bundle) }
            actors(defaultStrategy:'pojo') {
                for (String item : actorTypes) type(item)
            }
        }
    }
    
	protected void startMonterey(Map<String,?> networkArgs, Closure descriptor) {
        // The network is built as a child of app before the app is managed and started, so it is
        // part of the persisted state.
        montereyNetwork = MontereyConfig.createNetwork(networkArgs, app, descriptor)
        managementContext.manage(app)
        app.start ([loc])
	}
    
    protected void rebind() throws Exception {
        log.info("Rebinding app, using dir "+mementoDir)
        
        // Persistence is flushed and the mementos are checked for serializability before the old
        // context is terminated, so the rebind reads complete state.
        RebindTestUtils.waitForPersisted(app)
        RebindTestUtils.checkMementoSerializable(app)
        
        managementContext.terminate()
        app = (AbstractApplication) RebindTestUtils.rebind(mementoDir, classLoader)
        managementContext = app.getManagementSupport().getManagementContext(false)
        // Iterables.find throws if the rebound app has no MontereyNetwork child.
        montereyNetwork = Iterables.find(app.getChildren(), Predicates.instanceOf(MontereyNetwork.class))
        loc = app.getLocations().find { it.getName() == "london" }
    }

    protected ActorProdder newProdder() {
        // Only the first broker's URL is used, read from its BROKER_URL attribute, so the network
        // must already be started.
        String brokerUrl = montereyNetwork.getBrokers().get(0).getAttribute(MessageBroker.BROKER_URL)
        ActiveMqAdmin jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        return new ActorProdder(jmsAdmin, "prodder")
    }

    protected void startMonterey() {
        startMonterey([:])
    }
	
}
