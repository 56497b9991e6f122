/*
 * Deploys and controls a messaging network of message-broker clusters, venue clusters and actors,
 * one cluster of each kind per location. The constructor wires factory closures into two fabrics.
 * Starting the broker fabric creates brokers, and each started broker is wrapped, registered and
 * announced through a broker-addition transition. Actors come from venue requests or from
 * configured initial actors; each is filled in from its registered actor type and added through an
 * actor-addition transition. Every wrapper, venue and actor shares one registry built on the
 * management context, and each transition runs against that registry.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.Group
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.Description
import brooklyn.entity.basic.NamedParameter
import brooklyn.entity.basic.DynamicGroup
import brooklyn.entity.group.Cluster
import brooklyn.entity.group.DynamicCluster
import brooklyn.entity.group.DynamicFabric
import brooklyn.entity.messaging.JMSBroker
import brooklyn.entity.messaging.MessageBroker
import brooklyn.entity.messaging.activemq.ActiveMQBroker
import brooklyn.entity.trait.Startable
import brooklyn.event.SensorEventListener
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.event.basic.BasicSensorEvent
import brooklyn.location.Location
import brooklyn.policy.loadbalancing.Movable
import brooklyn.util.IdGenerator
import brooklyn.util.flags.SetFromFlag

import java.lang.reflect.Constructor

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.MontereyNetworkStatus.NetworkStatus
import monterey.control.transitions.ActorAdditionTransition
import monterey.control.transitions.BrokerAdditionTransition
import monterey.control.transitions.NetworkKillTransition
import monterey.venue.management.ActorMigrationMode
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Root entity that owns the broker fabric, venue fabric, broker-wrapper holder and actor group,
 * and the registry that the transitions act through.
 */
class MontereyNetwork extends AbstractEntity implements Startable {
    private static final Logger LOG = LoggerFactory.getLogger(MontereyNetwork.class)

    /**
     * The class given here is built by reflection in newBroker, so it needs a public constructor
     * taking a Map and an Entity.
     */
    @SetFromFlag("brokerType")
    public static final BasicConfigKey<Class<? extends JMSBroker>> BROKER_TYPE =
            [ Class, "monterey.broker.type", "Broker type", ActiveMQBroker ]

    @SetFromFlag("brokerConfig")
    public static final BasicConfigKey<Map> BROKER_CONFIG =
            [ Map, "monterey.broker.config", "Broker configuration", [:] ]

    @SetFromFlag("externalBrokers")
    public static final BasicConfigKey<List<String>> EXTERNAL_BROKERS =
            [ List, "monterey.broker.external", "Pre-existing broker URLs", [] ]

    @SetFromFlag("bundles")
    public static final BasicConfigKey<List<String>> BUNDLES =
            [ List, "monterey.bundles", "Bundles", [] ]

    @SetFromFlag("defaultActorStrategy")
    public static final BasicConfigKey<String> DEFAULT_ACTOR_STRATEGY =
            [ String, "monterey.actors.defaultStrategy", "Default actor strategy", "pojo" ]

    @SetFromFlag("actorTypes")
    public static final BasicConfigKey<Map<String, Map<String, String>>> ACTOR_TYPES =
            [ Map, "monterey.actors.types", "Actor types", [:] ]

    @SetFromFlag("initialActors")
    public static final BasicConfigKey<List<Map<String,Object>>> INITIAL_ACTORS =
            [ List, "monterey.actors.initial", "Initial actors", [] ]

    @SetFromFlag("minVenuesPerLocation")
    public static final BasicConfigKey<Integer> MIN_VENUES_PER_LOCATION =
            [ Integer, "monterey.network.venuesPerLocation", "Minimum number of venues Venue Java opts", 0 ]

    @SetFromFlag("initialNumVenuesPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_VENUES_PER_LOCATION =
            [ Integer, "monterey.cluster.initialNumVenues", "Initial number of venues per cluster", 1 ]

    @SetFromFlag("initialNumBrokersPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_BROKERS_PER_LOCATION =
            [ Integer, "monterey.cluster.initialNumBrokers", "Initial number of brokers per cluster", 1 ]
    
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE =
            [ ActorMigrationMode, "monterey.network.actorMigrationMode",
              "The actor migration mode", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION  ]

    public static final BasicAttributeSensor<String> NETWORK_STATUS =
            [ String, "monterey.network.status", "Monterey Network Status" ]


    private DynamicFabric brokerFabric
    private DynamicFabric venueFabric
    private Group actors
    /**
     * Plain parent entity for the MontereyBroker wrappers that postStartBroker creates, kept apart
     * from the brokers the fabric owns.
     */
    private Entity brokerWrappers
    /**
     * Actor types keyed by type name; newActorFromUnpopulatedSpec gives a spec whose type was never
     * added here the default strategy and no type config.
     */
    private Map<String, ActorType> actorTypes = [:]
    private Random random = new Random()
    private MontereyEntityRegistry montereyEntityRegistry
    private Closure actorPostStartListener
    private Closure brokerClusterPostStartListener
    private Closure venueClusterPostStartListener

    MontereyNetwork(Map properties=[:], Entity owner=null) {
        super(properties, owner)
        // A brokerFactory flag in the properties replaces the default factory, and so replaces the
        // reflective construction in newBroker.
        def brokerFactory = properties.brokerFactory ?: {Map flags, Entity cluster -> newBroker(flags, cluster)}
        // Passed to each broker cluster as its postStartEntity hook, so each broker gets its
        // wrapper and addition transition once it has started.
        Closure brokerPostStart = {Entity broker -> postStartBroker(broker); properties.brokerPostStartListener?.call(broker)}
        // Caller flags are merged last, so they override the default newEntity and postStartEntity
        // entries; each cluster's initial size comes from INITIAL_NUM_BROKERS_PER_LOCATION.
        Closure brokerClusterFactory = {Map flags, Entity fabric ->
            Map clusterFlags = [ newEntity: brokerFactory, postStartEntity: brokerPostStart ] << flags
            DynamicCluster cluster = new DynamicCluster(clusterFlags, fabric)
            cluster.setConfig(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_BROKERS_PER_LOCATION))
            cluster
        }
        
        // Unless a venueFactory flag is given, each venue gets a fresh random 8-character id
        // before it is built by newVenue.
        def venueFactory = properties.venueFactory ?: {Map flags, Entity cluster -> 
            String venueId = IdGenerator.makeRandomId(8)
            newVenue(flags, venueId, cluster)
        }
        // Each venue cluster hands its started venues to the venuePostStartListener; its initial
        // size comes from INITIAL_NUM_VENUES_PER_LOCATION.
        Closure venueClusterFactory = {Map flags, Entity fabric -> 
            Map clusterFlags = [ newEntity: venueFactory, postStartEntity: properties.venuePostStartListener ] << flags
            DynamicCluster cluster = new DynamicCluster(clusterFlags, fabric)
            cluster.setConfig(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_VENUES_PER_LOCATION))
            cluster
        }

        brokerFabric = new DynamicFabric(
                newEntity: brokerClusterFactory,
                owner: this,
                displayName: "Monterey Broker fabric",
                displayNamePrefix: "Broker cluster: "
                )

        venueFabric = new DynamicFabric(
                newEntity: venueClusterFactory,
                owner: this,
                displayName: "Monterey Venue fabric",
                displayNamePrefix: "Venue cluster: "
                )

        brokerWrappers = new AbstractEntity([
                displayName: "Monterey broker wrappers",
                owner: this
                ]) {}

        // The group's filter admits only Actor entities, so it gathers the actors that newActor
        // creates under it.
        actors = new DynamicGroup(
                owner: this,
                displayName: "Monterey Actors"
                )
        actors.setEntityFilter({it instanceof Actor})
        
        // This single registry is handed to every venue, actor, broker wrapper and transition, so
        // they all see the same network state.
        montereyEntityRegistry = new MontereyEntityRegistry(managementContext)
        actorPostStartListener = properties.actorPostStartListener
        brokerClusterPostStartListener = properties.brokerClusterPostStartListener
        venueClusterPostStartListener = properties.venueClusterPostStartListener
    }

    MontereyEntityRegistry getMontereyEntityRegistry() {
        return montereyEntityRegistry
    }

    public Collection<Entity> getVenueClusters() {
        return venueFabric.ownedChildren
    }

    public Collection<Entity> getBrokerClusters() {
        return brokerFabric.ownedChildren
    }

    public Actor getActor(ActorRef actorRef) {
        return montereyEntityRegistry.lookupActor(actorRef)
    }

    public Venue getVenue(VenueId venueId) {
        return montereyEntityRegistry.lookupVenue(venueId)
    }

    @Description("Creates a new actor in a venue the network chooses")
    public ActorRef createActor(@NamedParameter("spec") ActorSpec spec) {
        return newActorFromUnpopulatedSpec(spec)
    }

    @Description("Creates a new actor in the given venue")
    public ActorRef createActorInVenue(@NamedParameter("spec") ActorSpec spec, @NamedParameter("venueId") String venueId) {
        return newActorFromUnpopulatedSpec(spec, new VenueId(venueId))
    }

    public ActorRef getOrCreateActor(ActorSpec spec) {
        return getActor(new BasicActorRef(spec.id))?.actorRef ?: createActor(spec)
    }

    public ActorRef getOrCreateActorInVenue(ActorSpec spec, String venueId) {
        return getActor(new BasicActorRef(spec.id))?.actorRef ?: createActorInVenue(spec, venueId)
    }

    /**
     * Attaches a venue that already runs elsewhere, reached over JMX, to the venue cluster of the
     * given location.
     */
    public Venue registerVenue(String venueId, String jmxConnectorUrl, String locationId) {
        Entity cluster = venueFabric.ownedChildren.find { it.locations.any { it.id == locationId } }
        ExternalVenue venue = new ExternalVenue([venueId: venueId, jmxConnectorUrl: jmxConnectorUrl,
                brokerType: "activemq", jmsAdminProperties: [:]], cluster)
        venue.setLocation(cluster.locations.find { it.id == locationId })
        venue.setMontereyEntityRegistry(montereyEntityRegistry)
        getManagementContext().manage(venue)
        venue.connect()
        return venue
    }

    private void updateNetworkStatus() {
        boolean hasBrokers = !getBrokers().isEmpty(), hasVenues = !getVenues().isEmpty()
        NetworkStatus status = hasBrokers ? (hasVenues ? NetworkStatus.RUNNING : NetworkStatus.NO_VENUES) :
                (hasVenues ? NetworkStatus.NO_BROKERS : NetworkStatus.NO_NETWORK)
        setAttribute(NETWORK_STATUS, status.toString())
    }

    public Group getActors() {
        return actors
    }

    public Group getActorsGroup() {
        return actors
    }

    public DynamicFabric getVenueFabric() {
        return venueFabric
    }

    public DynamicFabric getBrokerFabric() {
        return brokerFabric
    }

    /**
     * Flattens two levels, fabric to cluster to venue; the result is a new list built on each
     * call, so adding to it changes nothing.
     */
    public List<Venue> getVenues() {
        List list = [] 
        venueFabric.ownedChildren.each{ cluster -> 
            cluster.ownedChildren.each{ venue -> list.add(venue) }
        }
        return list
    }
    
    public List<MessageBroker> getBrokers() {
        List list = []
        brokerFabric.ownedChildren.each{ cluster ->
            cluster.ownedChildren.each{ broker -> list.add(broker) }
        }
        return list
    }
    
    /**
     * Brokers start before venues, and actor types are registered before the initial actors are
     * created, so that each actor gets its type's strategy and config.
     */
    public void start(Collection<? extends Location> locations) {
        setAttribute(NETWORK_STATUS, NetworkStatus.STARTING.toString())
        LOG.info("Starting broker fabric in {}", locations)
        brokerFabric.start(locations)
        if (brokerClusterPostStartListener) getBrokerClusters().each { brokerClusterPostStartListener.call(it) }
        updateNetworkStatus()
        LOG.info("Starting venue fabric in {}", locations)
        venueFabric.start(locations)
        if (venueClusterPostStartListener) getVenueClusters().each { venueClusterPostStartListener.call(it) }
        updateNetworkStatus()

        //Subscribe to all actorRequest(spec) events from the venues.
        LOG.debug("Subscribe to all requestActor events")
        // A null producer subscribes to REQUEST_ACTOR from every entity; each requested spec is
        // filled in from its actor type and created like an initial actor.
        subscribe(null, Venue.REQUEST_ACTOR, {BasicSensorEvent event ->
                ActorSpec spec = (ActorSpec)event.value
                newActorFromUnpopulatedSpec(spec)
        } as SensorEventListener)
        
        LOG.debug("Registering {} actor type(s)", getConfig(ACTOR_TYPES)?.size())
        // A type with no strategy uses DEFAULT_ACTOR_STRATEGY ("pojo" unless set); missing config
        // or bundles become empty.
        getConfig(ACTOR_TYPES)?.each {String type, Map<String, String> typeConfig ->
           String strategy = typeConfig.strategy ?: getConfig(DEFAULT_ACTOR_STRATEGY)
           Map config = typeConfig.config ?: [:]
           Set bundles = typeConfig.bundles ?: []
           addActorType(type, strategy, config, bundles)
        }
        
        LOG.info("Starting {} initial actor(s)", getConfig(INITIAL_ACTORS)?.size())
        // Each initial actor map supplies type, displayName, description, config and actorId.
        getConfig(INITIAL_ACTORS)?.each { Map actorConfig -> 
            ActorSpec spec = new ActorSpec(actorConfig.type, actorConfig.displayName, actorConfig.description, actorConfig.config,
                    actorConfig.immovable ? ActorSpec.ActorMovability.IMMOVABLE : ActorSpec.ActorMovability.MOVABLE)
            spec.id(actorConfig.actorId)
            newActorFromUnpopulatedSpec(spec)
        }
        
        // Reached only once both fabrics, the type registrations and every initial actor have
        // succeeded.
        setAttribute(SERVICE_UP, true)
    }

    @Description("Shuts down the network, including all actors")
    public void stop() {
        // A failed kill transition is logged and rethrown, but the finally block still stops the
        // venues, then the brokers (the reverse of start), and marks the service down.
        setAttribute(NETWORK_STATUS, NetworkStatus.STOPPING.toString())
        try {
            try {
                NetworkKillTransition transition = new NetworkKillTransition()
                transition.setBrooklynAdapter(montereyEntityRegistry)
                transition.execute()
            } catch (Exception e) {
                LOG.warn("Error executing transition to stop monterey network; attempting to continue...", e)
                throw e
            }
        } finally {
            venueFabric.stop()
            brokerFabric.stop()
            setAttribute(SERVICE_UP, false)
            setAttribute(NETWORK_STATUS, NetworkStatus.STOPPED.toString())
        }
    }

    public void restart() {
        throw new UnsupportedOperationException()
    }

    /**
     * Adding a type name a second time replaces the earlier definition.
     */
    public void addActorType(String type, String strategy, Map config, Set bundles) {
        actorTypes.put(type, new ActorType(type, strategy, config, bundles))
    }

    public Venue newVenue(Map flags, String venueId, Entity cluster) {
        // Flags merged after venueId override it, so a venueId flag from the cluster wins over the
        // generated one.
        Map venueFlags =  [ venueId: venueId ] << flags
        Venue venue = new KarafVenue(venueFlags, cluster)
        venue.setMontereyEntityRegistry(montereyEntityRegistry)
        return venue
    }

    /**
     * Fills in a bare spec: looks up its type, merges the configuration and keeps the spec's id
     * before creating the actor.
     */
    public ActorRef newActorFromUnpopulatedSpec(ActorSpec spec, VenueId venueId=null) {
        //Find the actor type and populate the spec
        ActorType actorType = actorTypes.get(spec.type) ?: new ActorType(spec.type, getConfig(DEFAULT_ACTOR_STRATEGY), [:], [] as Set)

        String actorStrategy = actorType.strategy
        Map populatedConfig = [:]
        // Type config goes in first and spec config second, so the spec wins on shared keys: type
        // [a:1, b:2] with spec [b:3] gives [a:1, b:3].
        populatedConfig << (actorType.config ?: [:])
        populatedConfig << (spec.configuration ?: [:])
        
        ActorSpec populatedSpec = new ActorSpec(spec.type, spec.displayName, spec.description, populatedConfig, spec.movability)
        populatedSpec.id(spec.id ?: IdGenerator.makeRandomId(8))
        return newActor(actorStrategy, populatedSpec, venueId)
    }

    /**
     * The Actor entity is created, given the registry and put under management before the
     * transition runs, so the entity exists when ActorAdditionTransition executes.
     */
    private ActorRef newActor(String actorStrategy, ActorSpec spec, VenueId venueId) {
        LOG.info("Creating actor {}", spec)
        Actor actor = new Actor(
                owner: actors,
                actorId: spec.id,
                displayName: spec.displayName,
                description: spec.description
                )
        actor.setConfig(Movable.IMMOVABLE, spec.movability == ActorSpec.ActorMovability.IMMOVABLE)
        actor.setMontereyEntityRegistry(montereyEntityRegistry)

        getManagementContext().manage(actor)

        //Plan transition
        ActorAdditionTransition transition = new ActorAdditionTransition(actorStrategy, spec, venueId)
        transition.setBrooklynAdapter(montereyEntityRegistry)

        //Execute Transition
        transition.execute()
        if (actorPostStartListener) actorPostStartListener.call(actor)
        return actor.actorRef
    }

    /**
     * Default broker factory: builds an instance of BROKER_TYPE with BROKER_CONFIG as base flags,
     * and the cluster's flags override matching keys.
     */
    private MessageBroker newBroker(Map flags, Entity owner) {
        Class brokerType = getConfig(BROKER_TYPE)
        Map brokerFlags = new LinkedHashMap(getConfig(BROKER_CONFIG))
        brokerFlags << flags
        
        // Checked only when Groovy assertions are enabled; otherwise a class that is not a
        // MessageBroker fails at the cast below.
        assert MessageBroker.class.isAssignableFrom(brokerType)
        
        MessageBroker broker = null
        try {
            // Any failure to find or call the (Map, Entity) constructor is logged with the broker
            // class and rethrown to the cluster that asked for the broker.
            Constructor cons = brokerType.getConstructor(Map.class, Entity.class)
            broker = (JMSBroker) cons.newInstance(brokerFlags, owner)
        } catch (Exception e) {
            LOG.error("Unable to instantiate instance of ${brokerType}: ${e.message}")
            throw e
        }
        return broker
    }

    /**
     * Runs after a broker has started, so its BROKER_URL attribute is read then and used as the
     * broker's id.
     */
    private void postStartBroker(Entity broker) {
        String brokerUrl = broker.getAttribute(MessageBroker.BROKER_URL)
        BrokerId brokerId = new BrokerId(brokerUrl)
        // The wrapper is owned by brokerWrappers rather than the broker's cluster and is managed
        // before BrokerAdditionTransition runs.
        MontereyBroker brokerWrapper = new MontereyBroker(owner:brokerWrappers, broker, brokerId)
        brokerWrapper.setMontereyEntityRegistry(montereyEntityRegistry)
        getManagementContext().manage(brokerWrapper)
        BrokerAdditionTransition transition = new BrokerAdditionTransition(brokerId)
        transition.setBrooklynAdapter(montereyEntityRegistry)
        transition.execute()
    }
    
    /**
     * Immutable record of one registered actor type: its strategy, default config and bundles.
     */
    private static class ActorType {
        final String type
        final String strategy
        final Map config
        final Set bundles

        public ActorType(String type, String strategy, Map config, Set bundles) {
            this.type = type
            this.strategy = strategy
            this.config = config
            this.bundles = bundles
        }
    }
}
