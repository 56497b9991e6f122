/*
 * Provides a test fixture that runs a Monterey network in memory, with venues and brokers on
 * localhost locations and one shared platform JMX service. Call setup() first: it creates the
 * locations, application, JMX service and embedded ActiveMQ broker factory, and builds the venue
 * and broker factory closures. createMonterey() or startMonterey() then passes those closures into
 * MontereyConfig to build the network. The prodder helpers open JMS admin connections to the first
 * embedded broker. shutdown() stops everything and clears the fields so that setup() can run
 * again.
 */
package monterey.brooklyn.inmemory

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.basic.EntityFactory
import brooklyn.entity.messaging.MessageBroker
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.management.EntityManager
import brooklyn.util.IdGenerator

import com.google.common.annotations.Beta
import com.google.common.collect.Iterables

import monterey.brooklyn.InmemoryBroker
import monterey.brooklyn.MontereyConfig
import monterey.brooklyn.MontereyNetwork
import monterey.brooklyn.Venue
import monterey.brooklyn.util.ActorProdder
import monterey.brooklyn.util.JmxService
import monterey.brooklyn.util.NoApiActorProdder
import monterey.venue.jms.activemq.ActiveMqBroker
import monterey.venue.jms.spi.Broker
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.VenueId

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Beta
public class InmemoryFixture {
    public static final Logger log = LoggerFactory.getLogger(InmemoryFixture)

    /**
     * TIMEOUT copies this value once, when the class initialises, so later changes to TIMEOUT_MS
     * do not reach TIMEOUT.
     */
    public static int TIMEOUT_MS = 10*1000
    @Deprecated
    public static final int TIMEOUT = TIMEOUT_MS
    
    /**
     * This set is static, so it is shared by every fixture instance. createMonterey adds each
     * network and shutdown removes it, and both skip the step if the set has been set to null.
     */
    public static Set networks = []
    
    public LocalhostMachineProvisioningLocation loc
    public LocalhostMachineProvisioningLocation loc2
    public AbstractApplication app
    public JmxService jmxService
    public MontereyNetwork montereyNetwork
    public Broker.BrokerFactory embeddedBrokerFactory
    public EntityFactory venueFactory
    public EntityFactory brokerFactory
    
    public void setup() {
        if (log.isDebugEnabled()) log.debug("Starting setup for "+this)

        loc = new LocalhostMachineProvisioningLocation(name:'london', address:"localhost")
        loc2 = new LocalhostMachineProvisioningLocation(name:'tokyo', address:"localhost")
        
        // Groovy asserts are always on, so calling setup twice without shutdown in between fails
        // here, after the locations have already been replaced.
        assert app == null && jmxService == null && embeddedBrokerFactory == null :
                "already started: app=$app; jmxService=$jmxService; embeddedBrokerFactory=$embeddedBrokerFactory"

        app = new AbstractApplication() {}
        jmxService = JmxService.newPlatformInstance()
        embeddedBrokerFactory = new ActiveMqBroker.ActiveMqBrokerFactory()
        
        // The `<<` merge lets caller flags override these defaults. montereyNetwork is read when
        // the closure runs, not when setup runs.
        venueFactory = { Map flags, Entity cluster ->
            String venueId = IdGenerator.makeRandomId(8)
            Map venueFlags = [
                venueId: venueId,
                jmxConnectorUrl: jmxService.getJmxServiceUrl(), 
                mbeanServer: jmxService.getMBeanServer(),
                brokerFactory: embeddedBrokerFactory] << flags
            Venue venue = new InmemoryVenue(venueFlags, cluster)
            venue.setMontereyEntityRegistry(montereyNetwork.montereyEntityRegistry)
            return venue
        } as EntityFactory
        brokerFactory = { Map flags, Entity cluster ->
            Map brokerFlags = [brokerFactory: embeddedBrokerFactory] << flags
            InmemoryBroker broker = new InmemoryBroker(brokerFlags, cluster)
            return broker
        } as EntityFactory
    }
    
    /**
     * Steps run in this order: the network is stopped before the broker factory and JMX service it
     * uses. Nulling the fields lets the asserts in setup and createMonterey pass on the next run.
     */
    public void shutdown() {
        if (montereyNetwork != null) {
            if (networks != null) networks.remove(montereyNetwork)
            montereyNetwork.stop()
        }
        if (embeddedBrokerFactory != null) embeddedBrokerFactory.shutdownAll()
        if (jmxService != null) jmxService.shutdown()
        montereyNetwork = null
        embeddedBrokerFactory = null
        jmxService = null
        Thread.sleep(1000)
        app = null
        if (log.isDebugEnabled()) log.debug("Fnished shutdown for "+this)
    }
    
    public void createMonterey(Map networkArgs, Closure descriptor = {}) {
        assert montereyNetwork == null : "already started"
        
        // Entries in networkArgs override the default factory closures.
        Map allNetworkArgs = [venueFactory: venueFactory, brokerFactory:brokerFactory] << networkArgs
        
        def builder = new MontereyConfig()
        montereyNetwork = builder.network(allNetworkArgs, app, descriptor)
        if (networks != null) networks.add(montereyNetwork)
    }

    public void startMonterey(Map networkArgs, Closure descriptor) {
        createMonterey(networkArgs, descriptor)
        // The application is started in loc only.
        app.start([loc])
    }

    /**
     * Returns a new list, so neither input is changed. removeAll drops every copy of each match:
     * for example, [a,b,a,c] minus [a] gives [b,c].
     */
    protected static List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        List result = [] + col1
        result.removeAll(toremove)
        return result
    }

    public EntityManager getEntityManager() {
        return app.getManagementContext().getEntityManager()
    }

    public String getAnyBrokerUrl() {
        // This fails if the network has no brokers, because Iterables.get throws for index 0 on an
        // empty collection.
        return Iterables.get(montereyNetwork.getBrokers(), 0).getAttribute(MessageBroker.BROKER_URL)
    }
    
    /**
     * This needs setup() and at least one started embedded broker. Each call gets its own random
     * pseudo venue id and prodder name.
     */
    public ActorProdder newProdder() {
        Collection brokers = embeddedBrokerFactory.getBrokers().values()
        JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin(Iterables.get(brokers, 0).getId())
        jmsAdmin.start(new VenueId("pseudoVenueId-"+IdGenerator.makeRandomId(4)))
        return new ActorProdder(jmsAdmin, "prodder-"+IdGenerator.makeRandomId(4))
    }
    
    protected NoApiActorProdder newNoapiProdder() {
        Collection brokers = embeddedBrokerFactory.getBrokers().values()
        JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin(Iterables.get(brokers, 0).getId())
        jmsAdmin.start(new VenueId("pseudoVenueId-"+IdGenerator.makeRandomId(4)))
        return new NoApiActorProdder(jmsAdmin, "prodder-"+IdGenerator.makeRandomId(4))
    }
    
    /**
     * Same as the overload above, with empty network args.
     */
    public void createMonterey(Closure descriptor) {
        createMonterey([:], descriptor)
    }
    public void startMonterey(Closure descriptor) {
        startMonterey([:], descriptor)
    }
}
