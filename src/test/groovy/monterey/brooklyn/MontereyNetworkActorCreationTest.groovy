package monterey.brooklyn

import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.proxying.EntitySpecs
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.TestUtils
import brooklyn.test.entity.TestApplication
import brooklyn.util.task.BasicExecutionManager
import com.google.common.collect.ImmutableSet
import monterey.actor.ActorSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test
import java.util.concurrent.ThreadFactory

/**
 * Checks that actor declarations in the MontereyConfig network builder reach
 * MontereyNetwork.newActor with the right strategy, type, description and merged config. newActor
 * is replaced by a Groovy category, so each call is recorded in newActors and the assertions read
 * that map.
 */
public class MontereyNetworkActorCreationTest {
    
    static final Logger LOG = LoggerFactory.getLogger(MontereyNetworkActorCreationTest.class)

    TestApplication app
    MontereyNetwork montereyNetwork
    LocalhostMachineProvisioningLocation loc
    
    // Actors recorded by the category-injected MontereyNetwork.newActor, keyed by display name
    static Map newActors

    Object prevNewActorMethod
    Closure<?> prevNewActorMethodClosure

    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The location and app are built under BasicExecutionManagerTestCategory, so any
        // newThreadFactory call made through Groovy while the app is created uses the wrapping
        // factory defined below.
        use(BasicExecutionManagerTestCategory) {
            loc = new LocalhostMachineProvisioningLocation(name:'london', count:10, address:"localhost")

            app = ApplicationBuilder.newManagedApp(TestApplication.class)
            // newActors is static and shared with executor threads, so each test starts from a
            // fresh empty map.
            newActors = Collections.synchronizedMap([:])
        }
    }

    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        // app stays null if setup failed before the app was built. destroyAll tears down the app
        // together with the children made in a test, such as the venue.
        if (app != null) Entities.destroyAll(app)
        // Clearing here too keeps an actor recorded by one test from being seen by the next.
        newActors = Collections.synchronizedMap([:])
    }
    
    @Test(groups = "WIP")
    public void testInitialActorsInstantiated() {
        use(MontereyNetworkTestCategory, BasicExecutionManagerTestCategory) {
            // With no venues or brokers per location, starting the network exercises only the
            // actor declarations.
            montereyNetwork = new MontereyConfig().network(
                    initialNumVenuesPerLocation: 0,
                    initialNumBrokersPerLocation: 0,
                    app) {
                
                // defaultStrategy applies to every type without its own strategy. Only 'r' names
                // one, so r1 expects 'mystrategy' and all others expect 'mydefaultstrategy'.
                actors(defaultStrategy:'mydefaultstrategy') {
                    type('p')
                    type(config:[qmykey:'q myval'], 'q')
                    type(strategy:'mystrategy', 'r')
                    start(type:'p', description:'p mydescr', config:[pmykey:'p myval'], 'p1')
                    start(type:'q', 'q1')
                    // Start config is laid over the type config. q2's qmykey replaces 'q myval'
                    // with 'q overridden val', while q3 keeps 'q myval' and adds otherkey.
                    start(type:'q', config:[qmykey:'q overridden val', otherkey:'q other val'], 'q2')
                    start(type:'q', config:[otherkey:'q other val'], 'q3')
                    return start(type:'r', 'r1')
                }
            }
            
            montereyNetwork.start([loc])
    
            // Exactly the five started display names are expected. Declaring a type with type(...)
            // creates no actor by itself.
            Assert.assertEquals(newActors.keySet(), 
                    ImmutableSet.builder().add('p1').add('q1').add('q2').add('q3').add('r1').build())
            
            Assert.assertEquals(newActors.get('p1'), [strategy:'mydefaultstrategy', type:'p', displayName:'p1', description:'p mydescr',
                config:[pmykey:'p myval']])
            // Only p1 is given a description, so q1 and the other actors expect null.
            Assert.assertEquals(newActors.get('q1'), [strategy:'mydefaultstrategy', type:'q', displayName:'q1', description:null,
                config:[qmykey:'q myval']])
            Assert.assertEquals(newActors.get('q2'), [strategy:'mydefaultstrategy', type:'q', displayName:'q2', description:null,
                config:[qmykey:'q overridden val', otherkey:'q other val']])
            Assert.assertEquals(newActors.get('q3'), [strategy:'mydefaultstrategy', type:'q', displayName:'q3', description:null,
                config:[qmykey:'q myval', otherkey:'q other val']])
            Assert.assertEquals(newActors.get('r1'), [strategy:'mystrategy', type:'r', displayName:'r1', description:null,
                config:[:]])
        }
    }
    
    @Test(groups = "WIP")
    public void testNewActorRequestIsProcessed() {
        use(MontereyNetworkTestCategory, BasicExecutionManagerTestCategory) {
            montereyNetwork = new MontereyConfig().network(
                    initialNumVenuesPerLocation: 0,
                    initialNumBrokersPerLocation: 0,
                    app) {
                
                actors(defaultStrategy:'mydefaultstrategy') {
                    type(config:[qmykey:'q myval'], 'q')
                }
            }
            
            montereyNetwork.start([loc])
            
            // The venue is added after start, so its REQUEST_ACTOR event is the only source of a
            // newActor call in this test.
            Venue venue = app.createAndManageChild(EntitySpecs.spec(KarafVenue.class))
            Entities.manage(venue)
            
            ActorSpec actorSpec = new ActorSpec('q', "myDisplayName", "myDescription", ["mykey":"myval"])
            actorSpec.id("myid")
            // The network may handle this event on an executor thread. That is why the thread
            // factory wraps its work in MontereyNetworkTestCategory.
            venue.emit(Venue.REQUEST_ACTOR, actorSpec)
            
            // The request is handled asynchronously, so the check is retried for up to 5000 ms.
            // The expected config merges the type's qmykey with the request's mykey.
            TestUtils.executeUntilSucceeds(timeout:5000) {
                Assert.assertEquals(newActors.keySet(), ['myDisplayName'] as Set)
                Assert.assertEquals(newActors.get('myDisplayName'), [strategy:'mydefaultstrategy', type:'q', displayName:'myDisplayName', description:'myDescription',
                    config:[qmykey:'q myval', mykey:'myval']])
            }
            
        }
    }
    
    public static class BasicExecutionManagerTestCategory {
        public static final Logger LOG = LoggerFactory.getLogger(BasicExecutionManagerTestCategory.class)

        // Executor threads run their work with MontereyNetworkTestCategory applied, so newActor is intercepted there too
        public static ThreadFactory newThreadFactory(BasicExecutionManager execManager) {
            LOG.info("In category-injected test method: BasicExecutionManager.newThreadFactory")
            
            return new ThreadFactory() {
                // Categories apply only on the thread that entered use, so each new thread
                // re-enters MontereyNetworkTestCategory around its work.
                @Override public Thread newThread(final Runnable work) {
                    Runnable wrappedWork = new Runnable() {
                        @Override public void run() {
                            use(MontereyNetworkTestCategory) {
                                work.run()
                            }
                        }
                    }
                    // Threads are named after the test class so they can be told apart in logs.
                    return new Thread(wrappedWork, MontereyNetworkActorCreationTest.simpleName+"-executor")
                }}
        }
    }
    
    public static class MontereyNetworkTestCategory {
        static final Logger LOG = LoggerFactory.getLogger(MontereyNetworkTestCategory.class)
        
        public static void newActor(MontereyNetwork montereyNetwork, String actorStrategy, ActorSpec spec) {
            LOG.info("In meta-injected test method: MontereyNetwork.newActor(${actorStrategy}, ${spec})")
            // One entry is stored per call, keyed by display name. A repeated name overwrites the
            // earlier entry, so the keySet checks count distinct names.
            newActors.put(spec.displayName, [strategy:actorStrategy, type:spec.type, displayName:spec.displayName, description:spec.description,
                config:spec.configuration])
        }
    }
}
