/*
 * The entity of one actor in the network. The control plane reports through its lock manager: the
 * spec it was created from, the venue it runs in, its status, and its termination (which unmanages
 * it and drops it from the registry). The venue it runs in feeds its metrics through
 * onMetricsChanged. move and terminate act on the actor through the control plane.
 */
package monterey.brooklyn

import brooklyn.enricher.RollingTimeWindowMeanEnricher
import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.Description
import brooklyn.entity.basic.NamedParameter
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey
import brooklyn.event.basic.BasicConfigKey
import brooklyn.policy.ha.HASensors
import brooklyn.policy.loadbalancing.Movable
import brooklyn.util.flags.SetFromFlag

import javax.management.openmbean.CompositeData
import javax.management.openmbean.TabularData

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.control.ActorManager
import monterey.control.TransitionLock
import monterey.control.transitions.ActorMigrationTransition
import monterey.venue.management.BasicActorRef
import monterey.venue.management.VenueId
import monterey.venue.management.VenueInboundControl

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Actor entity that load balancing can move (Movable): move turns the destination into a venue id
 * and runs the same migration transition as migrate. The control plane reads and writes the entity
 * through its ActorLockManager, and the venue pushes metrics in through onMetricsChanged.
 */
class Actor extends AbstractEntity implements Movable {
    private static final Logger LOG = LoggerFactory.getLogger(Actor.class)

    /**
     * getActorRef is built from this config on every call, so it must be set before the actor is
     * registered, migrated or terminated.
     */
    @SetFromFlag("actorId")
    public static final BasicConfigKey<String> ACTOR_ID = [ String, "monterey.actor.id", "The unique id of the actor" ]

    /**
     * Config and attribute at once; setActorSpec writes both, but getActorSpec reads only the
     * attribute.
     */
    public static final BasicAttributeSensorAndConfigKey<ActorSpec> ACTOR_SPEC =
            [ ActorSpec, "monterey.actor.spec", "The spec the actor was created from" ]

    public static final BasicAttributeSensor<String> DESCRIPTION = [ String, "monterey.actor.description", "Actor description" ]
    /**
     * Written only by ActorLockManager, from setStatus and setTerminated.
     */
    public static final BasicAttributeSensor<String> ACTOR_STATUS = [ String, "monterey.actor.status", "Actor status" ]
    public static final BasicAttributeSensor<String> VENUE_ID = [ String, "monterey.actor.venueId", "Id of the venue the actor runs in" ]
    /**
     * True after a FAILED status and false after RUNNING; any other status leaves it as it was.
     */
    public static final BasicAttributeSensor<Boolean> FAILED = [ Boolean, "monterey.actor.failed", "Actor failed" ]

    /**
     * These five sensors are overwritten together on each onMetricsChanged call.
     */
    public static final BasicAttributeSensor<Long> MESSAGES_RECEIVED = [ Long, "monterey.actor.messagesReceived", "Messages delivered to the actor" ]
    public static final BasicAttributeSensor<Long> MESSAGES_SENT = [ Long, "monterey.actor.messagesSent", "Messages sent by the actor" ]
    public static final BasicAttributeSensor<Long> QUEUE_LENGTH = [ Long, "monterey.actor.queueLength", "Messages waiting for the actor" ]
    public static final BasicAttributeSensor<Double> RELATIVE_PROCESSING_TIME =
            [ Double, "monterey.actor.relativeProcessingTime", "Share of time the actor spends processing messages" ]
    public static final BasicAttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND =
            [ Double, "monterey.actor.messagesReceivedPerSecond", "Rate of messages delivered to the actor" ]
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND =
            [ Double, "monterey.actor.messagesReceivedPerSecond.avg."+Venue.MESSAGING_PER_SECOND_PERIOD,
              "Average rate of messages delivered to the actor (over the last "+Venue.MESSAGING_PER_SECOND_PERIOD+"ms)" ]
    /** Messages received per sending actor (ActorRef to Long), while the venue counts message sources. */
    public static final BasicAttributeSensor<Map> MESSAGE_SOURCE_COUNTS = [ Map, "monterey.actor.messageSourceCounts", "Messages received per source actor" ]

    /**
     * Created with the entity; as an inner class its setters write this actor's sensors.
     */
    private final ActorLockManager actorLockManager = new ActorLockManager()
    /**
     * Null until setMontereyEntityRegistry is called; migrate and terminate use it without a null
     * check, while setTerminated skips it when null.
     */
    private MontereyEntityRegistry montereyEntityRegistry

    Actor(Map properties=[:], Entity owner=null) {
        super(properties, owner)
        // Averages the per-second rate over Venue.MESSAGING_PER_SECOND_PERIOD into
        // AVG_MESSAGES_RECEIVED_PER_SECOND; the same period is part of that sensor's name.
        addEnricher(new RollingTimeWindowMeanEnricher(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND,
                Venue.MESSAGING_PER_SECOND_PERIOD))
    }

    /**
     * A new ref on each call, so refs are compared by value and not by identity.
     */
    public ActorRef getActorRef() {
        return new BasicActorRef(getConfig(ACTOR_ID))
    }

    public String getVenueId() {
        return getAttribute(VENUE_ID)
    }

    public ActorManager getActorLockManager() {
        return actorLockManager
    }

    /** Also registers this actor under its ref, as MontereyBroker does. */
    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val
        // Registers under actorRef, so ACTOR_ID must already be set.
        montereyEntityRegistry.add(actorRef, this)
    }

    /** One row of the venue's actor metrics table. */
    public void onMetricsChanged(Map metrics) {
        // A key missing from the map sets its sensor to null.
        setAttribute(MESSAGES_RECEIVED, (Long) metrics.messagesReceived)
        setAttribute(MESSAGES_SENT, (Long) metrics.messagesSent)
        setAttribute(QUEUE_LENGTH, (Long) metrics.queueLength)
        setAttribute(RELATIVE_PROCESSING_TIME, (Double) metrics.relativeProcessingTime)
        setAttribute(MESSAGES_RECEIVED_PER_SECOND, (Double) metrics.messagesReceivedPerSecond)
        // The source counts are only replaced when they arrive as TabularData; otherwise the last
        // map stays. Example: rows (sourceActorId "x", count 5) and ("y", 2) give {ref x: 5, ref
        // y: 2}.
        if (metrics.messageSourceCounts instanceof TabularData) {
            Map<ActorRef, Long> counts = [:]
            ((TabularData) metrics.messageSourceCounts).values().each { CompositeData row ->
                counts.put(new BasicActorRef((String) row.get("sourceActorId")), (Long) row.get("count"))
            }
            setAttribute(MESSAGE_SOURCE_COUNTS, counts)
        }
    }

    @Description("Moves the actor to the given venue")
    public void move(@NamedParameter("destination") Entity destination) {
        // The source is this actor's current VENUE_ID; the destination must be a Venue, or the
        // cast throws.
        migrate(venueId, ((Venue) destination).getVenueId())
    }

    @Description("Moves the actor from the source venue to the target venue")
    public void migrate(@NamedParameter("sourceVenueId") String sourceVenueId, @NamedParameter("targetVenueId") String targetVenueId) {
        ActorMigrationTransition transition = new ActorMigrationTransition(actorRef, new VenueId(sourceVenueId), new VenueId(targetVenueId))
        // The transition reaches the Brooklyn entities through the registry, so the adapter is set
        // before execute.
        transition.setBrooklynAdapter(montereyEntityRegistry)
        transition.execute()
    }

    @Description("Terminates the actor")
    public void terminate() {
        String venueId = getVenueId()
        // An actor with no venue skips the venue call. A venue with no manager in the registry, or
        // a manager with no inbound control, skips it too, and the entity is still marked
        // terminated below.
        if (venueId != null) {
            montereyEntityRegistry.lookupVenueManager(new VenueId(venueId))?.inboundControl?.terminateActor(actorRef)
        }
        actorLockManager.setTerminated()
    }

    /** The control plane's view of this actor; what it reports becomes this entity's sensors. */
    class ActorLockManager implements ActorManager {
        /**
         * One lock per actor, owned by this manager, which transitions take before acting on the
         * actor.
         */
        private final TransitionLock mutex = new TransitionLock(this)

        public TransitionLock mutex() {
            return mutex
        }

        public ActorSpec getActorSpec() {
            return getAttribute(ACTOR_SPEC)
        }

        public void setActorSpec(ActorSpec spec) {
            setConfig(ACTOR_SPEC, spec)
            setAttribute(ACTOR_SPEC, spec)
            setAttribute(DESCRIPTION, spec.description)
        }

        public VenueId getVenueId() {
            String venueId = getAttribute(VENUE_ID)
            // Null when the actor has no venue yet.
            return venueId != null ? new VenueId(venueId) : null
        }

        public void setVenueId(VenueId venueId) {
            // A null venue id clears the attribute.
            setAttribute(VENUE_ID, venueId?.getId())
        }

        /** A FAILED status also sets FAILED and is announced as ENTITY_FAILED; RUNNING clears it. */
        public void setStatus(String status) {
            setAttribute(ACTOR_STATUS, status)
            if (status == VenueInboundControl.FAILED) {
                setAttribute(FAILED, true)
                // Announced on the HA sensor so failure policies can react; the descriptor names
                // this entity and not the manager.
                emit(HASensors.ENTITY_FAILED, new HASensors.FailureDescriptor(Actor.this, "actor "+actorRef+" failed"))
            } else if (status == VenueInboundControl.RUNNING) {
                setAttribute(FAILED, false)
            }
        }

        /**
         * The status goes first and the registry entry is removed next, so no lookup finds an
         * actor that is already unmanaged. Then the entity is unmanaged and detached from its
         * owner.
         */
        public void setTerminated() {
            LOG.debug("Actor {} terminated", actorRef)
            setAttribute(ACTOR_STATUS, VenueInboundControl.TERMINATED)
            montereyEntityRegistry?.remove(actorRef)
            getManagementContext().unmanage(Actor.this)
            clearOwner()
        }

        @Override
        public String toString() {
            return "ActorManager("+actorRef+")"
        }
    }
}
