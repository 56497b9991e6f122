// Stand-in for the messaging runtime's per-actor runner inside a venue: only the members this project calls.
package monterey.venue

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.management.openmbean.CompositeData
import javax.management.openmbean.CompositeDataSupport
import javax.management.openmbean.CompositeType
import javax.management.openmbean.OpenType
import javax.management.openmbean.SimpleType
import javax.management.openmbean.TabularDataSupport
import javax.management.openmbean.TabularType

import monterey.actor.Actor
import monterey.actor.ActorContext
import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.actor.MessageContext
import monterey.logging.Logger
import monterey.logging.LoggerFactory
import monterey.util.IdGenerator
import monterey.venue.jms.JmsActorContext
import monterey.venue.jms.JmsMessageListener
import monterey.venue.management.ActorState
import monterey.venue.management.BasicActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueInboundControl

/**
 * Runs one actor in a venue: every lifecycle call and message goes through the actor's own
 * single-thread queue, in arrival order. Counts what the actor receives and sends.
 */
class VenueActor implements ActorContext, JmsMessageListener {
    private static final Logger LOG = new LoggerFactory().getLogger(VenueActor.class)
    private static final long STOP_WAIT_MS = 5000

    private static final String[] SOURCE_ITEMS = ["sourceActorId", "count"] as String[]
    /** Rows of the messageSourceCounts column: messages received per sending actor id, since the actor started here. */
    static final TabularType SOURCE_COUNTS_TYPE = new TabularType("MessageSourceCounts", "Messages received per source actor",
            new CompositeType("MessageSourceCount", "Messages received from one source actor", SOURCE_ITEMS, SOURCE_ITEMS,
                    [SimpleType.STRING, SimpleType.LONG] as OpenType[]),
            ["sourceActorId"] as String[])
    private static final String[] METRICS_ITEMS = ["actorId", "messagesReceived", "messagesSent", "queueLength",
            "relativeProcessingTime", "messagesReceivedPerSecond", "messageSourceCounts"] as String[]
    /** Row type of the per-actor metrics table; messageSourceCounts is null unless source counting is enabled. */
    static final CompositeType METRICS_ROW_TYPE = new CompositeType("ActorMetrics", "Metrics of one actor", METRICS_ITEMS, METRICS_ITEMS,
            [SimpleType.STRING, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.DOUBLE, SimpleType.DOUBLE, SOURCE_COUNTS_TYPE] as OpenType[])
    static final TabularType METRICS_TABLE_TYPE = new TabularType("ActorsMetrics", "Metrics of the actors in a venue", METRICS_ROW_TYPE, ["actorId"] as String[])

    final Venue venue
    final ActorRef self
    final String strategy
    final ActorSpec spec
    final Actor actor
    final JmsActorContext jms
    private final ExecutorService executor
    private volatile String status
    private volatile Serializable suspendedState

    private final AtomicLong received = new AtomicLong()
    private final AtomicLong sent = new AtomicLong()
    private final AtomicLong queueLength = new AtomicLong()
    private final AtomicLong processingNanos = new AtomicLong()
    private volatile long busySince
    private final Map<String, AtomicLong> sourceCounts = new ConcurrentHashMap<String, AtomicLong>()
    private long lastReportNanos = System.nanoTime()
    private long lastReceived
    private long lastProcessingNanos

    VenueActor(Venue venue, String strategy, ActorSpec spec, Actor actor) {
        this.venue = venue
        this.self = new BasicActorRef(spec.getId())
        this.strategy = strategy
        this.spec = spec
        this.actor = actor
        this.jms = new JmsActorContext(venue.getJmsAdmin(), self, this)
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            Thread newThread(Runnable r) {
                Thread t = new Thread(r, "actor-" + spec.getId())
                t.setDaemon(true)
                return t
            }
        })
    }

    String getStatus() {
        return status
    }

    /** Starts the actor: init (then resume with the carried state when moved in), then its messages. */
    void start(ActorState movedIn) {
        if (movedIn != null) {
            for (String topic : movedIn.topics) jms.subscribe(topic)
        }
        setStatus(VenueInboundControl.STARTING)
        jms.startProducer(1)
        executor.execute({
            try {
                actor.init(this)
                if (movedIn != null) actor.resume(movedIn.state)
                setStatus(VenueInboundControl.RUNNING)
            } catch (Throwable t) {
                LOG.warn("Actor {} failed to start", self, t)
                setStatus(VenueInboundControl.FAILED)
            }
        } as Runnable)
        jms.startNewConsumer()
    }

    /** Stops taking messages (they wait on the broker), then lets the actor finish its queue and suspend. */
    void suspend() {
        jms.stopConsumer()
        setStatus(VenueInboundControl.SUSPENDING)
        executor.execute({
            try {
                suspendedState = actor.suspend()
                setStatus(VenueInboundControl.SUSPENDED)
            } catch (Throwable t) {
                LOG.warn("Actor {} failed to suspend", self, t)
                setStatus(VenueInboundControl.FAILED)
            }
        } as Runnable)
    }

    /** Releases the actor's resources here and returns what moving it in elsewhere needs. */
    ActorState takeOut() {
        jms.stopConsumer()
        jms.stopProducer()
        executor.shutdownNow()
        return new ActorState(strategy, spec, suspendedState, jms.getTopics())
    }

    /** Ends the actor; when graceful it finishes its queue and gets terminate() first (waiting a bounded time). */
    void stop(boolean graceful, boolean closeComms) {
        jms.stopConsumer()
        if (graceful) {
            try {
                executor.execute({ actor.terminate() } as Runnable)
            } catch (RejectedExecutionException e) {
                // already stopped
            }
            executor.shutdown()
            executor.awaitTermination(STOP_WAIT_MS, TimeUnit.MILLISECONDS)
        }
        executor.shutdownNow()
        jms.stopProducer()
        if (closeComms) venue.getJmsAdmin().closeActorComms(self)
        setStatus(VenueInboundControl.TERMINATED)
    }

    /** Re-listens on the admin's current brokers, if the actor is taking messages. */
    void restartConsumer() {
        String s = status
        if (s == VenueInboundControl.STARTING || s == VenueInboundControl.RUNNING) {
            jms.stopConsumer()
            jms.startNewConsumer()
        }
    }

    private void setStatus(String newStatus) {
        status = newStatus
        venue.actorStatusChanged(self, newStatus)
    }

    // ActorContext

    ActorRef getSelf() {
        return self
    }

    ActorSpec getActorSpec() {
        return spec
    }

    void sendTo(ActorRef target, Serializable payload) {
        jms.sendTo(target, payload)
        countSent()
    }

    void publish(String topic, Serializable payload) {
        jms.publish(topic, payload)
        countSent()
    }

    void subscribe(String topic) {
        jms.subscribe(topic)
    }

    ActorRef newActor(ActorSpec newSpec) {
        if (newSpec.getId() == null) newSpec.id(IdGenerator.makeRandomId(8))
        venue.requestNewActor(newSpec)
        return new BasicActorRef(newSpec.getId())
    }

    private void countSent() {
        sent.incrementAndGet()
        venue.totalSent.incrementAndGet()
    }

    // JmsMessageListener

    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        deliver(payload, senderRef, null)
    }

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
        deliver(payload, senderRef, topicId)
    }

    private void deliver(Serializable payload, ActorRef sender, String topic) {
        queueLength.incrementAndGet()
        try {
            executor.execute({
                queueLength.decrementAndGet()
                received.incrementAndGet()
                venue.totalReceived.incrementAndGet()
                if (venue.isActorMetricsMessageSourceCountingEnabled() && sender != null) {
                    sourceCounts.computeIfAbsent(sender.getId(), { new AtomicLong() }).incrementAndGet()
                }
                long start = System.nanoTime()
                busySince = start
                try {
                    actor.onMessage(payload, new MessageContext(sender, topic))
                } catch (Throwable t) {
                    LOG.warn("Actor {} failed on message {}", self, payload, t)
                } finally {
                    busySince = 0
                    processingNanos.addAndGet(System.nanoTime() - start)
                }
            } as Runnable)
        } catch (RejectedExecutionException e) {
            queueLength.decrementAndGet()
            LOG.warn("Actor {} is stopped; dropping message {}", self, payload)
        }
    }

    /** One row of the per-actor metrics table; rates cover the time since the previous row. */
    synchronized CompositeData metricsRow(boolean withSourceCounts) {
        long now = System.nanoTime()
        long busy = busySince
        long elapsed = now - lastReportNanos
        long rec = received.get()
        long proc = processingNanos.get() + (busy != 0 ? now - busy : 0)
        double rate = (elapsed > 0) ? (rec - lastReceived) * 1e9d / elapsed : 0d
        double relative = (elapsed > 0) ? Math.min(1d, (proc - lastProcessingNanos) / (double) elapsed) : 0d
        lastReportNanos = now
        lastReceived = rec
        lastProcessingNanos = proc
        TabularDataSupport sources = null
        if (withSourceCounts) {
            sources = new TabularDataSupport(SOURCE_COUNTS_TYPE)
            sourceCounts.each { String source, AtomicLong count ->
                sources.put(new CompositeDataSupport(SOURCE_COUNTS_TYPE.getRowType(), SOURCE_ITEMS, [source, count.get()] as Object[]))
            }
        }
        return new CompositeDataSupport(METRICS_ROW_TYPE, METRICS_ITEMS,
                [self.getId(), rec, sent.get(), queueLength.get(), relative, rate, sources] as Object[])
    }
}
