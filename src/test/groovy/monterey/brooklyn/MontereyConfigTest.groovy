/*
 * Tests the Groovy builder DSL of MontereyConfig, which turns a parent entity plus a closure of
 * nested calls into a MontereyNetwork whose settings are read back through its config keys. Each
 * test calls network(...) with optional named options, an owner and a closure made of calls such
 * as brokers, bundles, actors, type and start. It then asserts on the stored types, actors, bundle
 * URLs and broker settings. Each start call returns an actor id, which the test keeps in an outer
 * local and later uses to find that actor's entry. The closing tests check that malformed
 * definitions throw.
 */
package monterey.brooklyn

import static org.testng.Assert.*

import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.basic.EntityFactory
import brooklyn.entity.group.DynamicCluster
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.messaging.qpid.QpidBroker
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.location.basic.PortRanges
import brooklyn.test.entity.TestApplication

import com.google.common.collect.ImmutableList
import com.google.common.collect.Iterables
import com.google.common.io.Closeables

import monterey.venue.management.ActorMigrationMode

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

public class MontereyConfigTest {
    private static final Logger LOG = LoggerFactory.getLogger(MontereyConfigTest.class)

    /**
     * Fresh per test from setUp; most tests pass it as the network's owner, so tearDown's
     * destroyAll also disposes of the network.
     */
    TestApplication testApp
    LocalhostMachineProvisioningLocation loc

    @BeforeMethod(alwaysRun = true) public void setUp() {
        testApp = ApplicationBuilder.newManagedApp(TestApplication.class)
        loc = new LocalhostMachineProvisioningLocation()
    }

    /**
     * The null checks cover a setUp that failed before assigning the field; alwaysRun lets cleanup
     * run even after a failed test.
     */
    @AfterMethod(alwaysRun = true) public void tearDown() {
        if (testApp != null) Entities.destroyAll(testApp)
        if (loc != null) Closeables.closeQuietly(loc)
    }

    @Test
    public void testStructureDeclaredInApp() {
        // Builds its own managed application, so the network is created inside the app via `this`
        // rather than attached to testApp.
        StructureDeclaredInAppApplication app = ApplicationBuilder.newManagedApp(StructureDeclaredInAppApplication.class)
        try {
            MontereyNetwork network = app.newMontereyNetworkStructure()
            assertNotNull(network)
        } finally {
            Entities.destroyAll(app)
        }
    }

    @Test
    public void testStructure() {
        // Groovy closures can assign enclosing locals, so x and y receive the ids that start
        // generates inside the DSL closure.
        String x
        String y
        def config = new MontereyConfig()
        // Groovy collects the leading named arguments into a map, followed by the owner and then
        // the trailing DSL closure.
        MontereyNetwork monterey = config.network(initialNumVenuesPerLocation: 2, testApp) {
            brokers(port:1234, other:'abcd', ActiveMQBroker)
            bundles {
                url('a')
                url('b')
            }

            actors(defaultStrategy:'pojo') {
                // The named arguments of type become that type's property map, so 'q' is stored as
                // [value:10].
                type(value:10, 'q')
                // Type 'p' is never declared with type(), yet it appears in ACTOR_TYPES with an
                // empty map: start registers unknown types on its own.
                x = start(type:'p', 'x')
                y = start(type:'q', config:[on:true], 'y')
            }
            environment(TMP:'/tmp')
            javaOptions('com.foo.bar': 'true')
        }

        LOG.info("Network: {}", monterey)

        assertNotNull(monterey)

        assertEquals(monterey.getConfig(MontereyNetwork.DEFAULT_ACTOR_STRATEGY), 'pojo')
        assertEquals(monterey.getConfig(MontereyNetwork.BROKER_TYPE), ActiveMQBroker)
        assertEquals(monterey.getConfig(MontereyNetwork.INITIAL_NUM_VENUES_PER_LOCATION), 2)
        // Neither option was given, so these are the defaults: one broker per location and a
        // minimum of zero venues.
        assertEquals(monterey.getConfig(MontereyNetwork.INITIAL_NUM_BROKERS_PER_LOCATION), 1)
        assertEquals(monterey.getConfig(MontereyNetwork.MIN_VENUES_PER_LOCATION), 0)

        List urls = monterey.getConfig(MontereyNetwork.BUNDLES)
        assertEquals(urls.size(), 2)
        assertTrue(urls.contains('a'))
        assertTrue(urls.contains('b'))

        Map actorTypes = monterey.getConfig(MontereyNetwork.ACTOR_TYPES)
        assertEquals(actorTypes.keySet().size(), 2)
        assertTrue(actorTypes.containsKey('p') && actorTypes.containsKey('q'))
        assertEquals(actorTypes['p'], [:])
        assertEquals(actorTypes['q'], [value:10])

        List initialActors = monterey.getConfig(MontereyNetwork.INITIAL_ACTORS)
        assertEquals(initialActors.size(), 2)
        // INITIAL_ACTORS keeps start-call order, and a config key appears in an entry only when
        // one was passed.
        assertEquals(initialActors.get(0), [actorId:x, type:'p', displayName:'x'])
        assertEquals(initialActors.get(1), [actorId:y, type:'q', config:[on:true], displayName:'y'])

        // javaOptions lands under KarafVenue's system-property key; the environment setting is not
        // checked here.
        assertEquals(monterey.getConfig(KarafVenue.JAVA_SYSPROPS), ['com.foo.bar': 'true'])
    }

    /**
     * Indexes actor entries by actorId and fails on a repeated id, so later lookups do not depend
     * on list order.
     */
    private static Map<String, Map<String, Object>> actorsById(List<Map<String, Object>> actors) {
        Map idMap = [:]
        actors.each {
            assertFalse(idMap.containsKey(it.actorId))
            idMap.put(it.actorId, it)
        }
        return idMap
    }

    @Test
    public void testConfigDefinesActors() {
        String aId, bId, pId, qId, lastId
        def config = new MontereyConfig()
        MontereyNetwork monterey = config.network(testApp) {
            actors(defaultStrategy: 'mydefaultstrategy') {
                type(strategy: 'wavy hand signals', 'p')
                type(config: [qkey: 'qval'], 'q')
                aId = start(type: 'a', config: [okey: 'dokey'], 'a')
                bId = start(type: 'q', config: [foo: 'bar'], 'b')
                pId = start(type: 'p', config: [pkey: 'pval'], 'p1')
                qId = start(type: 'q', 'q1')
            }
        }

        assertEquals(monterey.getConfig(MontereyNetwork.DEFAULT_ACTOR_STRATEGY), 'mydefaultstrategy')

        Map actorTypes = monterey.getConfig(MontereyNetwork.ACTOR_TYPES)
        // 'a' appears here only because a start call used it, as with 'p' in testStructure.
        assertEquals(actorTypes.keySet(), ['p', 'q', 'a'] as Set)
        assertEquals(actorTypes.get('p'), [strategy: 'wavy hand signals'])
        assertEquals(actorTypes.get('q'), [config:[qkey:'qval']])

        def initialActors = monterey.getConfig(MontereyNetwork.INITIAL_ACTORS)
        def byId = actorsById(initialActors)
        assertEquals(initialActors.size(), 4)
        assertEquals(byId.get(aId), [actorId: aId, displayName: 'a', type: 'a', config: [okey: 'dokey']])
        // The type's config is merged into the actor's config: actor b asks for [foo:'bar'] and
        // gains qkey:'qval' from type 'q'.
        assertEquals(byId.get(bId), [actorId: bId, displayName: 'b', type: 'q', config: [foo: 'bar', qkey: 'qval']])
        // Only config is merged; the 'wavy hand signals' strategy of type 'p' is not copied into
        // the actor entry.
        assertEquals(byId.get(pId), [actorId: pId, displayName: 'p1', type: 'p', config: [pkey: 'pval']])
        assertEquals(byId.get(qId), [actorId: qId, displayName: 'q1', type: 'q', config: [qkey: 'qval']])
    }

    @Test
    public void testConfigDefinesImmovableActor() {
        String immovableId, movableId, defaultId
        MontereyNetwork network = new MontereyConfig().network(testApp) {
            actors(defaultStrategy: 'mydefaultstrategy') {
                type('t')
                immovableId = start(type: 't', immovable: true, 'a')
                movableId = start(type: 't', immovable: false, 'b')
                defaultId = start(type: 't', 'c')
            }
        }
        def initialActorsById = actorsById(network.getConfig(MontereyNetwork.INITIAL_ACTORS))
        assertEquals(initialActorsById.get(immovableId), [actorId: immovableId, displayName: 'a', type: 't', immovable: true])
        assertEquals(initialActorsById.get(movableId), [actorId: movableId, displayName: 'b', type: 't', immovable: false])
        // An explicit immovable flag is kept even when false, while an actor that omits it gets no
        // such key.
        assertEquals(initialActorsById.get(defaultId), [actorId: defaultId, displayName: 'c', type: 't'])
    }

    @Test
    public void testMinimalInterestingConfig() {
        String actorID
        def monterey = new MontereyConfig().network(testApp) {
            // start may be called directly in the network closure without an actors block, and its
            // closure's url calls feed BUNDLES.
            actorID = start(type: 'singleActor', 'name') {
                url('com.foo.bar')
            }
        }

        // With nothing configured, the defaults are the 'pojo' strategy and ActiveMQBroker.
        assertEquals(monterey.getConfig(MontereyNetwork.DEFAULT_ACTOR_STRATEGY), 'pojo')
        assertEquals(monterey.getConfig(MontereyNetwork.BROKER_TYPE), ActiveMQBroker)

        List actors = monterey.getConfig(MontereyNetwork.INITIAL_ACTORS)
        assertEquals(actors.size(), 1)
        assertEquals(actors.get(0), [actorId:actorID, displayName:'name', type: 'singleActor'])

        assertEquals(monterey.getConfig(MontereyNetwork.BUNDLES), ['com.foo.bar'])
    }

    @Test
    public void testBrokerCreation() {
        def config = new MontereyConfig()
        // Zero initial brokers and venues keep start from needing real processes, yet the broker
        // cluster and its factory still exist for inspection.
        MontereyNetwork network = config.network(initialNumBrokersPerLocation: 0, initialNumVenuesPerLocation: 0, testApp) {
            brokers(amqpPort:4321, QpidBroker){}
        }

        assertEquals(network.getConfig(MontereyNetwork.BROKER_TYPE), QpidBroker)

        testApp.start(ImmutableList.of(loc))

        DynamicCluster brokerCluster = Iterables.get(network.getBrokerClusters(), 0)
        EntityFactory brokerFactory = brokerCluster.getConfig(DynamicCluster.FACTORY)
        // Builds a broker straight from the cluster's factory, with empty flags and the network as
        // parent, to see which broker options the factory applies.
        MessageBroker broker = brokerFactory.newEntity([:], network)
        assertTrue(broker instanceof QpidBroker)
        // The integer 4321 given to brokers is expected back as a PortRange value.
        assertEquals(broker.getConfig(QpidBroker.AMQP_PORT), PortRanges.fromInteger(4321))
        // A cluster's flags apply to its own broker only, so the next broker gets 4321 again.
        brokerFactory.newEntity([amqpPort:5678], network)
        assertEquals(brokerFactory.newEntity([:], network).getConfig(QpidBroker.AMQP_PORT), PortRanges.fromInteger(4321))
    }

    @Test
    public void testActorMigrationMode() {
        def config = new MontereyConfig()
        // An empty closure is allowed; the named option is passed straight into the network
        // config.
        MontereyNetwork network = config.network(actorMigrationMode: ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, testApp) {}
        assertEquals(network.getConfig(MontereyNetwork.ACTOR_MIGRATION_MODE), ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
    }

    @Test
    public void testPreExistingBrokerUrls() {
        def config = new MontereyConfig()
        MontereyNetwork monterey = config.network(testApp){
            brokers(ActiveMQBroker) {
                // broker(url) inside brokers records pre-existing broker URLs under
                // EXTERNAL_BROKERS in declaration order.
                broker('tcp://localhost:1234')
                broker('tcp://localhost:5678')
            }
        }

        LOG.info("Network: {}", monterey)
        List urls = monterey.getConfig(MontereyNetwork.EXTERNAL_BROKERS)
        assertEquals(urls, ['tcp://localhost:1234', 'tcp://localhost:5678'])
    }

    @Test
    public void testCatsAndSettingBundlesOnActors() {
        String meow, bark, hiss
        MontereyNetwork net = new MontereyConfig().network(testApp) {
            bundles {
                url('wrap:mvn:cat-demo/global/0.0.1-SNAPSHOT')
            }
            // A type declared at top level may carry its own url closure, just as an actor's start
            // call may.
            type('com.whatever.Dog') {
                url('wrap:mvn:cat-demo/actor/0.0.1-SNAPSHOT')
            }
            meow = start(type: 'org.lolcat.Cat', 'Meow')
            bark = start(type: 'com.whatever.Dog', 'Bark')
            hiss = start(type: 'org.lolcat.Cat', 'Hiss') {
                url('wrap:mvn:cat-demo/hiss/0.0.1-SNAPSHOT')
                url('wrap:mvn:cat-demo/hiss/0.0.2-RELEASE')
            }
        }
        Set actorTypes = net.getConfig(MontereyNetwork.ACTOR_TYPES).keySet()
        // Cat was never declared with type() but is still registered through its start calls.
        assertEquals(actorTypes, ['org.lolcat.Cat', 'com.whatever.Dog'] as Set)
        List initialActors = net.getConfig(MontereyNetwork.INITIAL_ACTORS)
        assertEquals(initialActors.size(), 3)
        def byId = actorsById(initialActors)
        // The per-actor url calls leave no trace in the actor entries; those URLs go only into the
        // network-wide list.
        assertEquals(byId.get(meow), [actorId: meow, displayName: 'Meow', type: 'org.lolcat.Cat'])
        assertEquals(byId.get(bark), [actorId: bark, displayName: 'Bark', type: 'com.whatever.Dog'])
        assertEquals(byId.get(hiss), [actorId: hiss, displayName: 'Hiss', type: 'org.lolcat.Cat'])

        List urls = net.getConfig(MontereyNetwork.BUNDLES)
        // Global, type-level and actor-level URLs are all gathered into one BUNDLES list, in the
        // order the calls were made.
        assertEquals(urls, ['wrap:mvn:cat-demo/global/0.0.1-SNAPSHOT',
                'wrap:mvn:cat-demo/actor/0.0.1-SNAPSHOT',
                'wrap:mvn:cat-demo/hiss/0.0.1-SNAPSHOT',
                'wrap:mvn:cat-demo/hiss/0.0.2-RELEASE'])
    }

    /**
     * start with a type but no display name is expected to end in a NullPointerException.
     */
    @Test(expectedExceptions=[NullPointerException])
    public void testActorMissingName() {
        new MontereyConfig().network(testApp) { start(type:'xyz') }
    }

    @Test(expectedExceptions=[NullPointerException])
    public void testActorMissingType() {
        new MontereyConfig().network(testApp) { start('oh type where art thou') }
    }

    /**
     * Integer is not a broker class; the expected IllegalArgumentException may come from the
     * definition or from newBroker, as both happen inside this method.
     */
    @Test(expectedExceptions=[IllegalArgumentException])
    public void testInvalidBrokerType() {
        def config = new MontereyConfig()
        MontereyNetwork network = config.network(testApp) { brokers(Integer) {} }
        network.newBroker([:], network)
    }

    /**
     * A network call nested inside another network's closure is rejected.
     */
    @Test(expectedExceptions=[IllegalArgumentException])
    public void testMultipleNetworkDefinitions() {
        def config = new MontereyConfig()
        config.network(testApp) {
            network('networks in your networks')
        }
    }

    /**
     * network() with no owner and no closure must be refused.
     */
    @Test(expectedExceptions=[IllegalArgumentException])
    public void testOwnerlessConfig() {
        def config = new MontereyConfig()
        config.network()
    }

    /**
     * Declaring the same type name twice is an error, not a silent overwrite.
     */
    @Test(expectedExceptions=[IllegalArgumentException])
    public void testDuplicateType() {
        new MontereyConfig().network(testApp) {
            type('a.b.c')
            type('a.b.c')
        }
    }

    /**
     * Declares its network with `this` as the owner; testStructureDeclaredInApp reaches this
     * method through the StructureDeclaredInAppApplication interface.
     */
    public static class StructureDeclaredInAppApplicationImpl extends AbstractApplication implements StructureDeclaredInAppApplication {
        public MontereyNetwork newMontereyNetworkStructure() {
            def config = new MontereyConfig()
            return config.network(this) {
                actors(defaultStrategy:'pojo') {
                    start(type:'p', 'x')
                }
            }
        }
    }
}
