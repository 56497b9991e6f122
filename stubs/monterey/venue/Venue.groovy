// Stand-in for the messaging runtime's Venue: only the members this project calls.
package monterey.venue

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.management.MBeanServer
import javax.management.Notification
import javax.management.ObjectName
import javax.management.openmbean.TabularDataSupport

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.actor.factory.ActorFactoryRegistry
import monterey.logging.Logger
import monterey.logging.LoggerFactory
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.jms.qpid.QpidAdmin
import monterey.venue.jms.spi.JmsAdmin
import monterey.venue.management.ActorState
import monterey.venue.management.BrokerId
import monterey.venue.management.TransitionId
import monterey.venue.management.VenueId
import monterey.venue.management.jmx.VenueController
import monterey.venue.management.jmx.VenueControllerMBean
import monterey.venue.management.metrics.VenueMetrics

/**
 * Runs actors in this process and talks to the brokers through its JMS admin. protoStart registers
 * its controller MBean and starts the periodic metrics notifications (every 500 ms unless changed).
 */
class Venue {
    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class)

    private final VenueConfig config
    private volatile JmsAdmin jmsAdmin
    private final Map<ActorRef, VenueActor> actors = new ConcurrentHashMap<ActorRef, VenueActor>()
    final AtomicLong totalReceived = new AtomicLong()
    final AtomicLong totalSent = new AtomicLong()
    private final AtomicLong notificationSequence = new AtomicLong()
    private VenueController controller
    private ObjectName objectName
    private ScheduledExecutorService timer
    private ScheduledFuture<?> metricsTask
    private int metricsNotificationPeriod = 500
    private volatile boolean messageSourceCounting
    private boolean stopped

    Venue(VenueConfig config) {
        this.config = config
    }

    static Builder builder(String id) {
        return new Builder(id)
    }

    VenueId getId() {
        return config.venueId
    }

    JmsAdmin getJmsAdmin() {
        return jmsAdmin
    }

    synchronized void setJmsAdmin(JmsAdmin admin) {
        this.jmsAdmin = admin
    }

    synchronized void protoStart() {
        if (jmsAdmin == null) jmsAdmin = new ActiveMqAdmin()
        jmsAdmin.start(getId())
        controller = new VenueController(this)
        objectName = new ObjectName(String.format(VenueControllerMBean.VENUE_OBJECT_NAME, getId().getId().replaceAll("-", "")))
        config.mbeanServer.registerMBean(controller, objectName)
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            Thread newThread(Runnable r) {
                Thread t = new Thread(r, "venue-metrics-" + getId())
                t.setDaemon(true)
                return t
            }
        })
        scheduleMetrics()
        LOG.info("Venue {} ({}) started as {}", getId(), config.displayName, objectName)
    }

    List<String> getBrokerUrls() {
        return jmsAdmin.getBrokerIds().collect { it.getId() }
    }

    String getPrimaryBrokerUrl() {
        return jmsAdmin.getPrimaryBroker()?.getId()
    }

    synchronized void setMetricsNotificationPeriod(int periodMillis) {
        metricsNotificationPeriod = periodMillis
        if (timer != null) scheduleMetrics()
    }

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        messageSourceCounting = enabled
    }

    boolean isActorMetricsMessageSourceCountingEnabled() {
        return messageSourceCounting
    }

    /** Type "activemq" or "qpid" (case ignored); brokers already known are given to the new admin. */
    synchronized void setBrokerType(String type, Map<String, String> properties) {
        JmsAdmin newAdmin
        switch (type.toLowerCase()) {
            case "activemq": newAdmin = new ActiveMqAdmin(properties); break
            case "qpid": newAdmin = new QpidAdmin(properties); break
            default: throw new IllegalArgumentException("Unknown broker type " + type)
        }
        JmsAdmin old = jmsAdmin
        if (old != null) {
            for (BrokerId brokerId : old.getBrokerIds()) newAdmin.addBroker(brokerId)
            if (old.getPrimaryBroker() != null) newAdmin.setPrimaryBroker(old.getPrimaryBroker())
            old.close()
        }
        newAdmin.start(getId())
        jmsAdmin = newAdmin
    }

    synchronized void addBroker(BrokerId brokerId) {
        if (jmsAdmin.getBrokerIds().contains(brokerId)) return
        jmsAdmin.addBroker(brokerId)
        for (VenueActor actor : actors.values()) actor.restartConsumer()
    }

    synchronized void setPrimaryBroker(BrokerId brokerId) {
        addBroker(brokerId)
        jmsAdmin.setPrimaryBroker(brokerId)
    }

    void createActor(String strategy, ActorSpec spec) {
        startActor(strategy, spec, null)
    }

    void moveInActor(ActorState actorState) {
        startActor(actorState.strategy, actorState.spec, actorState)
    }

    private synchronized void startActor(String strategy, ActorSpec spec, ActorState movedIn) {
        if (stopped) throw new IllegalStateException("Venue " + getId() + " is stopped")
        ActorFactoryRegistry registry = config.actorFactoryRegistry
        VenueActor actor = new VenueActor(this, strategy, spec, registry.getFactory(strategy).newActor(spec))
        if (actors.putIfAbsent(actor.self, actor) != null) {
            throw new IllegalStateException("Actor " + actor.self + " already in venue " + getId())
        }
        actor.start(movedIn)
    }

    void suspendActor(ActorRef actorRef) {
        lookup(actorRef).suspend()
    }

    ActorState removeActor(ActorRef actorRef) {
        ActorState result = lookup(actorRef).takeOut()
        actors.remove(actorRef)
        return result
    }

    void terminateActor(ActorRef actorRef) {
        VenueActor actor = lookup(actorRef)
        actors.remove(actorRef)
        actor.stop(true, true)
    }

    String getActorStatus(ActorRef actorRef) {
        return actors.get(actorRef)?.getStatus()
    }

    private VenueActor lookup(ActorRef actorRef) {
        VenueActor result = actors.get(actorRef)
        if (result == null) throw new IllegalArgumentException("No actor " + actorRef + " in venue " + getId())
        return result
    }

    /** Stops the actors still here (letting each finish its queue), the admin and the MBean; later calls do nothing. */
    void shutdown(TransitionId transitionId) {
        LOG.info("Venue {} shutting down ({})", getId(), transitionId)
        stop(true)
    }

    /** Like shutdown, without waiting for the actors. */
    void kill() {
        LOG.info("Venue {} killed", getId())
        stop(false)
    }

    private synchronized void stop(boolean graceful) {
        if (stopped) return
        stopped = true
        if (timer != null) timer.shutdownNow()
        for (VenueActor actor : actors.values()) {
            try {
                actor.stop(graceful, false)
            } catch (Exception e) {
                LOG.warn("Venue {}: error stopping actor {}", getId(), actor.self, e)
            }
        }
        actors.clear()
        try {
            if (jmsAdmin != null) jmsAdmin.close()
        } catch (Exception e) {
            LOG.warn("Venue {}: error closing its JMS connections", getId(), e)
        }
        MBeanServer server = config.mbeanServer
        if (objectName != null && server.isRegistered(objectName)) server.unregisterMBean(objectName)
    }

    void requestNewActor(ActorSpec spec) {
        emit(VenueControllerMBean.ACTOR_REQUEST_TYPE, spec)
    }

    void actorStatusChanged(ActorRef actorRef, String status) {
        emit(VenueControllerMBean.ACTOR_STATUS_TYPE, [actorRef.getId(), status] as String[])
    }

    private void emit(String type, Object userData) {
        if (controller == null) return
        Notification notification = new Notification(type, objectName, notificationSequence.incrementAndGet(), System.currentTimeMillis(), type)
        notification.setUserData(userData)
        controller.sendNotification(notification)
    }

    private void scheduleMetrics() {
        if (metricsTask != null) metricsTask.cancel(false)
        metricsTask = null
        if (metricsNotificationPeriod > 0 && !timer.isShutdown()) {
            metricsTask = timer.scheduleAtFixedRate({
                try {
                    publishMetrics()
                } catch (Exception e) {
                    LOG.warn("Venue {}: error publishing metrics", getId(), e)
                }
            } as Runnable, metricsNotificationPeriod, metricsNotificationPeriod, TimeUnit.MILLISECONDS)
        }
    }

    private void publishMetrics() {
        emit(VenueControllerMBean.METRICS_VENUE_REPORT_TYPE,
                new VenueMetrics(actors.size(), totalReceived.get(), totalSent.get()).toJmxCompositeData())
        TabularDataSupport table = new TabularDataSupport(VenueActor.METRICS_TABLE_TYPE)
        boolean counting = messageSourceCounting
        for (VenueActor actor : actors.values()) table.put(actor.metricsRow(counting))
        emit(VenueControllerMBean.METRICS_ACTORS_REPORT_TYPE, table)
    }

    /** Venue.builder(id)...build() gives a Venue. */
    static class Builder {
        private final VenueConfig.Builder delegate

        Builder(String id) {
            delegate = new VenueConfig.Builder(id)
        }

        Builder actorFactoryRegistry(ActorFactoryRegistry val) { delegate.actorFactoryRegistry(val); return this }

        Builder displayName(String val) { delegate.displayName(val); return this }

        Builder mbeanServer(MBeanServer val) { delegate.mbeanServer(val); return this }

        Venue build() {
            return new Venue(delegate.build())
        }
    }
}
