/*
 * Live TestNG tests that use a jclouds location to start Monterey venue entities on AWS EC2
 * machines in us-east-1, and check that they start, stop and pass actor messages. Before each
 * test, setUp builds a fresh local management context and a managed test application, and strips
 * some provider and ssh property overrides. tearDown then destroys that application and deletes
 * any recorded temp files. The network test declares its topology with the MontereyConfig closure
 * DSL and starts it on the location. It then reaches the actors through the broker using an
 * ActorProdder built on an ActiveMQ admin client.
 */
package monterey.brooklyn

import brooklyn.config.BrooklynProperties
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.messaging.activemq.ActiveMQBrokerImpl
import brooklyn.entity.messaging.jms.JMSBroker
import brooklyn.location.Location
import brooklyn.location.jclouds.JcloudsLocation
import brooklyn.management.ManagementContext
import brooklyn.management.internal.LocalManagementContext
import brooklyn.test.entity.TestApplication
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.proxying.EntitySpecs
import brooklyn.entity.trait.Startable
import brooklyn.test.EntityTestUtils
import brooklyn.test.TestUtils
import brooklyn.event.basic.DependentConfiguration
import brooklyn.util.text.Identifiers
import brooklyn.util.internal.TimeExtras
import com.google.common.collect.ImmutableMap
import com.google.common.io.Resources
import example.qa.controllable.Commands
import monterey.brooklyn.util.ActorProdder
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class VenueEc2LiveTest {

    protected static final Logger LOG = LoggerFactory.getLogger(VenueEc2LiveTest.class)
    
    static { TimeExtras.init() }
    
    public static final String PROVIDER = "aws-ec2"
    public static final String SMALL_HARDWARE_ID = "m1.small"
    public static final String REGION = "us-east-1"
    /**
     * The image id carries the region prefix, matching the region the location is resolved in.
     */
    public static final String IMAGE_ID = "us-east-1/ami-7d7bfc14"
    
    protected JcloudsLocation loc
    protected BrooklynProperties brooklynProperties
    protected ManagementContext ctx
    protected TestApplication app
    protected Location jcloudsLocation
    /**
     * Holds files made by getResourceAsTempFile so tearDown can delete them after each test.
     */
    private List<File> tempFiles = []

    @BeforeMethod(alwaysRun = true)
    public void setUp() {
        brooklynProperties = BrooklynProperties.Factory.newDefault()
        // These per-provider keys are removed so that the flags passed to resolve below are the
        // only source of image, hardware and port settings.
        brooklynProperties.remove("brooklyn.jclouds."+PROVIDER+".image-description-regex")
        brooklynProperties.remove("brooklyn.jclouds."+PROVIDER+".image-name-regex")
        brooklynProperties.remove("brooklyn.jclouds."+PROVIDER+".image-id")
        brooklynProperties.remove("brooklyn.jclouds."+PROVIDER+".inboundPorts")
        brooklynProperties.remove("brooklyn.jclouds."+PROVIDER+".hardware-id")
        brooklynProperties.remove("brooklyn.ssh.config.scriptHeader")

        Map flags = ImmutableMap.of("imageId", IMAGE_ID, "hardwareId", SMALL_HARDWARE_ID, "securityGroups", "brooklyn-all")
        ctx = new LocalManagementContext(brooklynProperties)
        app = ApplicationBuilder.newManagedApp(TestApplication.class, ctx)
        // Resolves the spec "jclouds:aws-ec2:us-east-1" with the flags; the cast relies on a
        // jclouds spec resolving to a JcloudsLocation.
        loc = (JcloudsLocation) ctx.getLocationRegistry().resolve("jclouds:"+PROVIDER+":"+REGION, flags)
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // alwaysRun makes this run even after a failed test, so the application and the machines
        // it started are destroyed each time.
        if (app != null) Entities.destroyAll(app)
        for (File tempFile : tempFiles) {
            tempFile.delete()
        }
    }
    
    @Test(groups = "Live")
    public void canStartupAndShutdown() {
        // A random eight-character id keeps each run's venue distinct.
        String venueId = Identifiers.makeRandomId(8)
        Venue venue = app.createAndManageChild(EntitySpecs.spec(KarafVenue.class)
                                                .displayName("Test Venue")
                                                .configure("venueId", venueId)
                                                .configure("jmxPort", "8099+")
                                                .configure("rmiPort", "9099+")
                                                )
        
        // Starting the app provisions a machine in the location and starts its child venue there.
        app.start([loc])
        // Polls until the attribute matches or the wait times out, because service-up is published
        // asynchronously after start.
        EntityTestUtils.assertAttributeEqualsEventually(venue, Startable.SERVICE_UP, true)
        
        venue.stop()
        EntityTestUtils.assertAttributeEqualsEventually(venue, Startable.SERVICE_UP, false)
    }
    
    
    @Test(groups = "Live")
    public void canStartMinimumNetworkWithActorsInEc2() {
        String pingId = null
        String pongId = null
        def builder = new MontereyConfig()
        
        // start inside the closure returns the actor id, which the closure writes into the outer
        // locals pingId and pongId.
        MontereyNetwork network = builder.network(app) {
            brokers(openWirePort:1234, jmxPort:5678, ActiveMQBroker)
            
            bundles {
                url("wrap:mvn:monterey/monterey-actors/4.0.0-M4")
            }
            
            actors(defaultStrategy:"pojo") {
                type("example.qa.controllable.ControllableActor")
                pingId = start(
                        type:"example.qa.controllable.ControllableActor", description:"The Ping Actor", config:[message:"Ping!"],
                        "ping")
                pongId = start(
                        type:"example.qa.controllable.ControllableActor", description:"The Ping Actor", config:[message:"Ping!"],
                        "pong")
            }
        }
        
        app.start([loc])
        
        // Retried until it passes, because the venue, broker and actors register with the network
        // only some time after start returns.
        TestUtils.executeUntilSucceeds {
            Assert.assertNotNull(pingId)
            Assert.assertNotNull(pongId)
            Assert.assertEquals(network.getVenues().size(), 1)
            Assert.assertEquals(network.getBrokers().size(), 1)
            Assert.assertEquals(network.getActors().getMembers().size(), 2)
        }
        
        List brokerEntities = network.getBrokers()
        // The check above guarantees there is exactly one broker.
        MessageBroker brokerEntity = brokerEntities.get(0)
        String brokerUrl = brokerEntity.getAttribute(MessageBroker.BROKER_URL)
        ActorProdder prodder = newProdder(brokerUrl)
        // Pong is told to forward what it receives to the prodder. Ping is then told to send "abc"
        // to pong, so the expected path is ping to pong to prodder, ending with exactly ["abc"].
        prodder.sendTo(pongId, new Commands.ForwardToActorCommand(prodder.getSelf()))
        prodder.sendTo(pingId, new Commands.SendCommand(new BasicActorRef(pongId), "abc"))
        
        TestUtils.executeUntilSucceeds {
            Assert.assertEquals(prodder.getMessages(), ["abc"])
        }
    }
    
    @Test(groups = "Live")
    public void canStartupWithBroker() {
        // The broker is built directly with the app as parent, and its BROKER_URL feeds the venue
        // config below.
        ActiveMQBroker broker = new ActiveMQBrokerImpl(parent:app)
        
        String venueId = Identifiers.makeRandomId(8)
        KarafVenue venue = app.createAndManageChild(EntitySpecs.spec(KarafVenue.class)
                                                .displayName("Test Venue")
                                                .configure("venueId", venueId)
                                                .configure("jmxPort", "8099+")
                                                .configure("rmiPort", "9099+")
                                                .configure(Venue.NAMED_PROPERTY_FILES.subKey("etc/monterey.venue.service.cfg"), [
                                                    "monterey.venue-id": venueId,
                                                    "monterey.broker-type": "activemq",
                                                    "monterey.broker-url.0": DependentConfiguration.attributeWhenReady(broker, JMSBroker.BROKER_URL),
                                                    "monterey.actor-factory.pojo": "monterey.actor.factory.pojo.PojoFactory"])
                                                )
        
        // Nothing is asserted afterwards, so the test passes whenever start returns without
        // throwing.
        app.start([loc])
    }

    /**
     * Builds an ActiveMQ admin client for the given broker URL and starts it under a fixed pseudo
     * venue id. The prodder named "prodder" then uses this client to send commands and collect
     * replies.
     */
    private ActorProdder newProdder(String brokerUrl) {
        ActiveMqAdmin jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.addBroker(new BrokerId(brokerUrl))
        jmsAdmin.start(new VenueId("pseudoVenueId"))
        return new ActorProdder(jmsAdmin, "prodder")
    }
    
    private File getResourceAsTempFile(String resourcePath) {
        // Looks up the resource on the class loader and fails the test at once if it is absent.
        URL resource = getClass().getClassLoader().getResource(resourcePath)
        Assert.assertNotNull(resource)
        
        File result = File.createTempFile("VenueEc2LiveTest_id_rsa", "private")
        // The file is recorded before it is written, so tearDown deletes it even if the copy
        // fails.
        tempFiles.add(result)
        
        FileOutputStream fileOutputStream = new FileOutputStream(result)
        try {
            Resources.copy(resource, fileOutputStream)
        } finally {
            // Closed in finally so the stream is released whether or not the copy throws.
            fileOutputStream.close()
        }
        return result
    }
}
