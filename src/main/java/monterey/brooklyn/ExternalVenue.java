/*
 * Represents a venue already running outside Brooklyn that is reached over JMX. The constructor
 * records the required flags, seeds the terminating and terminated attributes, and adds enrichers
 * that turn message totals into per-second rates and rolling means. start does nothing; connect
 * does the real work: it opens JMX, pushes config to the venue MBean, builds a lock manager,
 * registers with the MontereyEntityRegistry, runs the venue-addition transition, then subscribes
 * sensors and notifications. stop undoes this. The registry must be set before connect, and the
 * JMX-backed setters work only after it.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.trait.Startable;
import brooklyn.event.adapter.ConfigSensorAdapter;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxObjectNameAdapter;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.adapter.JmxSensorAdapter;
import brooklyn.event.adapter.SensorRegistry;
import brooklyn.location.Location;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;

import groovy.time.TimeDuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.venue.DelegatingVenueOutboundControl;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

public class ExternalVenue extends AbstractEntity implements Venue, Startable {

    /**
     * Membership comes from the filter set in the constructor: the group holds Actor entities
     * whose VENUE_ID attribute equals this venue's id.
     */
    DynamicGroup actors = new DynamicGroup(MutableMap.of("displayName", "Actors at venue "+getVenueId()), this);

    private final String brokerType;
    private final Map<String,String> jmsAdminProperties;
    
    private VenueManager venueLockManager;
    
    private MontereyEntityRegistry montereyEntityRegistry;

    private VenueInboundControl inboundControl;
    private DelegatingVenueOutboundControl outboundControl;
    private SensorRegistry sensorRegistry;

    private JmxHelper jmxHelper;

    private JmxSensorAdapter jmxAdapter;

    private ObjectName venueObjectName;
    
    public ExternalVenue() {
        this(MutableMap.of(), (Entity) null);
    }
    
    public ExternalVenue(Map flags) {
        this(flags, (Entity) null);
    }

    public ExternalVenue(Entity owner) {
        this(MutableMap.of(), owner);
    }
    
    public ExternalVenue(Map flags, Entity owner) {
        super(flags, owner);

        actors.setEntityFilter(new Predicate<Entity>(){
            public boolean apply(Entity e) {
                return (e instanceof monterey.brooklyn.Actor && getVenueId().equals(e.getAttribute(Actor.VENUE_ID)));
            }});
        // Subscribing to VENUE_ID changes from any entity lets the group re-check membership when
        // an actor's venue id changes.
        actors.addSubscription(null, Actor.VENUE_ID, Predicates.alwaysTrue());
        
        // Publish some "sensor" state so things in brooklyn control loops can find and observe it
        setAttribute(PLANNED_TERMINATING, false);
        setAttribute(TERMINATED, false);

        // jmx details
        setAttribute(JMX_SERVICE_URL, Preconditions.checkNotNull((String) flags.get("jmxConnectorUrl"), "jmxConnectorUrl"));

        // other config
        brokerType = Preconditions.checkNotNull((String) flags.get("brokerType"), "brokerType");
        jmsAdminProperties = Preconditions.checkNotNull((Map<String,String>) flags.get("jmsAdminProperties"), "jmsAdminProperties");

        // The rates derive from the cumulative TOTAL_MESSAGES_* attributes that the venue metrics
        // notification sets in connect; the rolling means then average those rates over
        // MESSAGING_PER_SECOND_PERIOD.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        addEnricher(new RollingTimeWindowMeanEnricher(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        addEnricher(new RollingTimeWindowMeanEnricher(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        
        if (flags.get("location") != null) {
            getLocations().add((Location)flags.get("location"));
        }
    }
 
    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        this.montereyEntityRegistry = val;
    }
    
    public String getVenueId() {
        return getConfig(VENUE_ID);
    }

    public VenueId getVenueIdStronglyTyped() {
        return new VenueId(getConfig(VENUE_ID));
    }
    
    public VenueManager getVenueLockManager() {
        return venueLockManager;
    }
    
    /**
     * Writes the venue MBean first and then mirrors the value as an attribute; jmxHelper and
     * venueObjectName are set only by connect, so calling this before connect fails.
     */
    public void setMetricsNotificationPeriod(int periodMillis) {
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(METRICS_NOTIFICATION_PERIOD, periodMillis);
    }

    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }

    /**
     * Allowed once only: a location given through the "location" flag or an earlier call makes
     * this throw IllegalStateException.
     */
    public void setLocation(Location location) {
        Preconditions.checkState(getLocations().isEmpty(), "locations already "+getLocations()+"; cannot set to "+location);
        LOG.info("Setting location of external venue "+getVenueId()+" to "+location);
        getLocations().add(location);
        emit(Attributes.LOCATION_CHANGED, null);
    }
    
    /**
     * Connects to the already-running venue over JMX, registers it and subscribes to its sensors.
     */
    public void connect() {
        // Each call creates a fresh helper; if the MBean does not appear within 60 seconds the
        // assertion fails before anything is registered.
        jmxHelper = new JmxHelper(this);
        jmxHelper.connect(JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS);
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
        jmxHelper.assertMBeanExistsEventually(venueObjectName, 60*1000L);
        
        // Pushes the configured values to the running venue before any listeners are attached.
        setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
        setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));

        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);

        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        
        // Must come before the registry add, which stores getVenueLockManager() in a map that does
        // not accept null values.
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);

        // Registration comes before the transition, which receives this registry as its adapter.
        montereyEntityRegistry.add(getVenueIdStronglyTyped(), this);
        
        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            public void handleNotification(Notification notif, Object callback) {
                // Only new-actor requests are handled here, re-emitted as REQUEST_ACTOR with the
                // spec carried as user data; this listener ignores every other notification type.
                if (notif.getType().equals("monterey.event.requestNewActor")) {
                    emit(REQUEST_ACTOR, (ActorSpec)notif.getUserData());
                }
            }});
        
        jmxHelper.addNotificationListener(venueObjectName, 
                new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener()));

        venueInboundControl.setBrokerType(brokerType, jmsAdminProperties);

        VenueAdditionTransition transition = new VenueAdditionTransition(getVenueIdStronglyTyped());
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            // A failed transition is rethrown unchecked, so connect aborts before SERVICE_UP is
            // set and before any sensor is subscribed.
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
        
        setAttribute(SERVICE_UP, true);

        sensorRegistry = new SensorRegistry(this);
        sensorRegistry.register(new ConfigSensorAdapter());
        // The JMX adapter polls every 500 milliseconds.
        jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(MutableMap.of("period", new TimeDuration(0, 0, 0, 500))));
        
        JmxObjectNameAdapter venueMBeanAdapter = jmxAdapter.objectName(venueObjectName);
        venueMBeanAdapter.attribute("BrokerUrls").subscribe(BROKER_URLS);
        venueMBeanAdapter.attribute("PrimaryBrokerUrl").subscribe(PRIMARY_BROKER_URL);
        
        venueMBeanAdapter.notification("monterey.event.metrics.venue").subscribe(new NotificationListener() {
                @Override
                public void handleNotification(Notification notif, Object callback) {
                    VenueMetrics metrics;
                    try {
                        metrics = VenueMetrics.fromJmxCompositeData((CompositeData) notif.getUserData());
                    } catch (OpenDataException e) {
                        throw Exceptions.propagate(e);
                    }

                    // TODO Include metrics on brokers, links, hosts etc?
                    setAttribute(NUM_ACTORS, metrics.getNumActors());
                    setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                    setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
                }});
        
        venueMBeanAdapter.notification("monterey.event.metrics.actors").subscribe(new NotificationListener() {
                public void handleNotification(Notification notif, Object callback) {
                    Map<List<?>, Map<String, ?>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData)notif.getUserData());
                    for (Map.Entry<List<?>, Map<String, ?>> entry : table.entrySet()) {
                        // The first element of each row key is taken as the actor id; rows for
                        // actors the registry does not know are skipped.
                        String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                        Actor actor = montereyEntityRegistry.lookupActor(new BasicActorRef(actorId));
                        if (actor != null) actor.onMetricsChanged(entry.getValue());
                    }
                }});
        
        venueMBeanAdapter.reachable().poll(new Function<Boolean, Void>() {
                public Void apply(Boolean input) {
                    // Only an explicit false counts as unreachable and a null result is ignored;
                    // the isFailed check makes the failure logged and recorded once.
                    if ((input != null && !input) && !venueLockManager.isFailed()) {
                        String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s", ExternalVenue.this, venueObjectName, jmxAdapter.getConnectionUrl());
                        LOG.warn(msg);
                        setAttribute(SERVICE_UP, false);
                        venueLockManager.setFailed(new Exception(msg));
                    }
                    return null;
                }});
        
        JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);
        // Activation comes last, so polling starts only after every subscription is in place.
        sensorRegistry.activateAdapters();
    }

    /**
     * Does nothing; connect is what attaches this entity to the venue.
     */
    public void start(Collection<? extends Location> locs) {
    }

    public void stop() {
        // The shutdown transition runs only if the registry holds a manager for this venue, which
        // happens once connect has registered it; otherwise stop only tears down local state.
        if (montereyEntityRegistry != null && montereyEntityRegistry.lookupVenueManager(getVenueIdStronglyTyped()) != null) {
            VenueShutdownTransition transition = new VenueShutdownTransition(getVenueIdStronglyTyped());
            transition.setBrooklynAdapter(montereyEntityRegistry);
            try {
                transition.execute();
            } catch (TransitionFailureException e) {
                throw Exceptions.propagate(e);
            }
        }
        // The null checks let stop run whether or not connect got this far.
        if (sensorRegistry != null) sensorRegistry.close();
        if (jmxHelper != null) jmxHelper.disconnect();
        if (getManagementContext() != null) {
            getManagementContext().unmanage(this);
        }
        clearOwner();
    }

    public void restart() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns a new insertion-ordered copy of the group's members; the cast holds because the
     * group filter admits only Actor entities.
     */
    public Set<Actor> getBalanceableItems() {
        Set<Actor> result = Sets.newLinkedHashSet();
        for (Entity e : actors.getMembers()) {
            result.add((Actor)e);
        }
        return result;
    }
}
