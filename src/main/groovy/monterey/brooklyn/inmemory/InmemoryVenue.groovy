/*
 * Runs a Monterey venue inside the current process as a Brooklyn entity and mirrors its state
 * through JMX. The constructor requires a JMX connector URL, an MBean server and a broker factory,
 * and creates a dynamic group of the actors that report this venue's id. start builds and
 * proto-starts the in-process venue, connects over JMX to its controller MBean, wires a lock
 * manager and notification forwarding, registers the venue and runs the addition transition, then
 * publishes sensors. setMontereyEntityRegistry must be called before start, because start uses the
 * registry directly; stop runs the shutdown transition only when the registry still knows this
 * venue.
 */
package monterey.brooklyn.inmemory

import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.DynamicGroup
import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable
import brooklyn.event.adapter.ConfigSensorAdapter
import brooklyn.event.adapter.JmxHelper
import brooklyn.event.adapter.JmxPostProcessors
import brooklyn.event.adapter.JmxSensorAdapter
import brooklyn.event.adapter.SensorRegistry
import brooklyn.location.Location
import monterey.actor.factory.ActorFactoryRegistry
import monterey.brooklyn.*
import monterey.actor.factory.pojo.PojoFactory
import monterey.control.VenueManager
import monterey.control.transitions.VenueAdditionTransition
import monterey.control.transitions.VenueShutdownTransition
import monterey.venue.DelegatingVenueOutboundControl
import monterey.venue.VenueConfig
import monterey.venue.jms.spi.Broker.BrokerFactory
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.BasicActorRef
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl
import monterey.venue.management.jmx.VenueControllerMBean
import monterey.venue.management.jmx.VenueInboundControlToJmx
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener
import monterey.venue.management.metrics.VenueMetrics

import java.util.concurrent.TimeUnit

import javax.management.MBeanServer
import javax.management.Notification
import javax.management.NotificationListener
import javax.management.ObjectName

import com.google.common.base.Function
import com.google.common.base.Preconditions

class InmemoryVenue extends AbstractEntity implements Venue, Startable {

    MontereyNetwork network
    
    DynamicGroup actors
    
    private final MBeanServer mbeanServer
    
    private final BrokerFactory brokerFactory
    
    private VenueManager venueLockManager

    private MontereyEntityRegistry montereyEntityRegistry
    private monterey.venue.Venue venue
    private VenueInboundControl inboundControl
    private DelegatingVenueOutboundControl outboundControl
    private SensorRegistry sensorRegistry
    
    private JmxHelper jmxHelper
    private JmxSensorAdapter jmxAdapter
    private String venueObjectName

    public InmemoryVenue(Map properties=[:], Entity owner=null) {
        super(properties, owner)
        
        // The group's filter admits only Actor entities whose VENUE_ID attribute equals this
        // venue's id.
        actors = new DynamicGroup(name:"${venueId}-actors", displayName:"Actors in venue ${venueId}", owner:this)
        actors.setEntityFilter({ Entity e -> return (e instanceof Actor && venueId.equals(e.getAttribute(Actor.VENUE_ID))) })
        // Subscribing to VENUE_ID changes lets the group re-check an actor when its venue id
        // changes, so membership follows actors between venues.
        actors.addSubscription(null, Actor.VENUE_ID)
        
        setAttribute(PLANNED_TERMINATING, false)
        setAttribute(TERMINATED, false)
        // Each checkNotNull throws with the property name as its message, so a missing property
        // stops construction rather than failing later in start.
        setAttribute(JMX_SERVICE_URL, Preconditions.checkNotNull(properties.jmxConnectorUrl, "jmxConnectorUrl"))
        mbeanServer = Preconditions.checkNotNull(properties.mbeanServer, "mbeanServer")
        brokerFactory = Preconditions.checkNotNull(properties.brokerFactory, "brokerFactory")
    }

    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        this.montereyEntityRegistry = val
    }
    
    public String getVenueId() {
        return getConfig(VENUE_ID)
    }
    
    public VenueManager getVenueLockManager() {
        return venueLockManager
    }

    public DynamicGroup getActorsGroup() {
        return actors
    }

    public Set<Actor> getBalanceableItems() {
        return actors.members as LinkedHashSet
    }

    public void setMetricsNotificationPeriod(int period) {
        jmxHelper.setAttribute(new ObjectName(venueObjectName), "MetricsNotificationPeriod", period)
        setAttribute(METRICS_NOTIFICATION_PERIOD, period)
    }

    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(new ObjectName(venueObjectName), "ActorMetricsMessageSourceCountingEnablement", enabled)
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled)
    }

    public void start(Collection<? extends Location> locs) {
        // The venue starts with an empty JMS admin from the broker factory.
        JmsAdmin jmsAdmin = brokerFactory.newEmptyJmsAdmin()

        venue = new monterey.venue.Venue(new VenueConfig.Builder(venueId)
                .actorFactoryRegistry(new ActorFactoryRegistry([
                    (PojoFactory.POJO) : new PojoFactory(),
                ]))
                .displayName(displayName)
                .actorMigrationMode(getConfig(ACTOR_MIGRATION_MODE))
                .mbeanServer(mbeanServer)
                .build())
        venue.setJmsAdmin(jmsAdmin)
        // protoStart runs before any JMX work, because the controller MBean that the following
        // steps look up belongs to this venue.
        venue.protoStart()
        
        jmxHelper = new JmxHelper(this)
        jmxHelper.connect(JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS)
        // Hyphens are stripped before the id goes into the name pattern; for example, id "venue-1"
        // is formatted as "venue1".
        venueObjectName = String.format(VenueControllerMBean.VENUE_OBJECT_NAME, venueId.replaceAll("-", ""))
        ObjectName venueJmxObjectName = new ObjectName(venueObjectName)
        // This waits up to 5000 ms for the MBean to be registered, so the proxy is not built
        // against a missing name.
        jmxHelper.checkMBeanExistsEventually(venueJmxObjectName, 5*1000)
        setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT))
        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class)
        
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(new VenueId(venueId), venueControllerMBean)
        venueLockManager = new VenueLockManagerImpl(this, new VenueId(venueId), venueInboundControl)
        // The venue is added to the registry before the addition transition runs, because the
        // transition is given the registry as its adapter.
        montereyEntityRegistry.add(new VenueId(venueId), this)

        // forward Notifications from the VenueMBean
        jmxHelper.addNotificationListener(venueJmxObjectName, { Notification notif, Object callback ->
                if (notif.type.equals(VenueControllerMBean.ACTOR_REQUEST_TYPE)) {
                    // Only actor-request notifications are re-emitted as REQUEST_ACTOR with their
                    // user data. This listener ignores every other type.
                    return emit(REQUEST_ACTOR, notif.userData)
                }
            } as NotificationListener
        )
        // All venue notifications also reach the lock manager's outbound listener through this
        // adapter.
        jmxHelper.addNotificationListener(venueJmxObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.venueOutboundListener))

        VenueAdditionTransition transition = new VenueAdditionTransition(new VenueId(venueId))
        transition.setBrooklynAdapter(montereyEntityRegistry)
        transition.execute()

        // SERVICE_UP becomes true only after the addition transition has returned.
        setAttribute(SERVICE_UP, true)
        
        sensorRegistry = new SensorRegistry(this)
        sensorRegistry.register(new ConfigSensorAdapter())
        
        // JMX attributes are polled every 500 ms once the adapters are activated.
        jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(period:500*TimeUnit.MILLISECONDS))
        jmxAdapter.objectName(venueObjectName).with {
            attribute("BrokerUrls").subscribe(BROKER_URLS)
            attribute("PrimaryBrokerUrl").subscribe(PRIMARY_BROKER_URL)
            notification(VenueControllerMBean.METRICS_VENUE_REPORT_TYPE).subscribe( { Notification notif, Object callback  ->
                    VenueMetrics metrics = VenueMetrics.fromJmxCompositeData(notif.userData)
                    // Each venue metrics report overwrites all three counters together from one
                    // decoded snapshot.
                    setAttribute(NUM_ACTORS, metrics.getNumActors())
                    setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived())
                    setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent())
                } as NotificationListener)
            notification(VenueControllerMBean.METRICS_ACTORS_REPORT_TYPE).subscribe( { Notification notif, Object callback  ->
                    Map table = JmxPostProcessors.tabularDataToMapOfMaps(notif.userData)
                    table.each { k, v ->
                        // the first element of the row key is the actor id
                        String actorId = ((Object[]) k)[0]
                        // Actors the registry cannot resolve yield null, and the ?. call then
                        // skips them.
                        Actor actor = montereyEntityRegistry.lookupActor(new BasicActorRef(actorId))
                        actor?.onMetricsChanged((Map)v)
                    }
                } as NotificationListener)
            }
        
        // A venue whose MBean can no longer be reached (killed, or unregistered) is marked down and
        // failed, once.
        jmxAdapter.objectName(venueObjectName).reachable().poll({ Boolean input ->
                if (input == false && !venueLockManager.isFailed()) {
                    setAttribute(SERVICE_UP, false)
                    venueLockManager.setFailed(new Exception("Detected failure of ${this}; cannot reach ${venueObjectName} over JMX"))
                }
            } as Function)

        // Subscriptions declared above take effect only when the adapters are activated here.
        sensorRegistry.activateAdapters()
    }

    /** Kills the in-process venue at once, with no shutdown transition, as a crash would. */
    public void kill() {
        venue.kill()
    }
    
    public void stop() {
        // The shutdown transition is skipped if no registry was set or the registry has no manager
        // for this venue.
        if (montereyEntityRegistry && montereyEntityRegistry.lookupVenueManager(new VenueId(venueId))) {
            VenueShutdownTransition transition = new VenueShutdownTransition(new VenueId(venueId))
            transition.setBrooklynAdapter(montereyEntityRegistry)
            transition.execute()
        }
        // sensorRegistry is null when start never reached sensor setup, so there is nothing to
        // close in that case.
        if (sensorRegistry) {
            sensorRegistry.close()
        }
        jmxHelper?.disconnect()
    }

    public void restart() {
        // restart always throws.
        throw new UnsupportedOperationException()
    }
}
