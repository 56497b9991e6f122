/*
 * Keeps a registry of venues, brokers and actors, keyed by their ids, so control code can reach
 * each one's lock manager without handling Brooklyn entities directly. Each add stores the entity
 * and its lock manager in two separate concurrent maps, and each remove deletes both. The public
 * lookups read only the manager maps, while the protected lookups return the entities themselves.
 * The registry also holds one executor built from the management context and one reconfiguration
 * policy that is handed a reference to this registry.
 */
package monterey.brooklyn

import brooklyn.management.ManagementContext
import com.google.common.collect.ImmutableSet
import monterey.actor.ActorRef
import monterey.control.ActorManager
import monterey.control.BrokerManager
import monterey.control.BrooklynAdapter
import monterey.control.GroupManager
import monterey.control.ReconfigurationPolicy
import monterey.control.VenueManager
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

/**
 * Provides the common context shared by all entities of the venues app.
 * 
 * It provides common services, such as the group-manager, and the mapping between the
 * manager-ids and the corresponding entities. In this way, code can be agnostic of
 * Brooklyn entities.
 * <p>
 * You can get the {@link ExecutorService} for ad hoc stuff using 
 * <pre>
 * registry.getExecutor().submit({ ... });
 * </pre>
 */
public class MontereyEntityRegistry implements BrooklynAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(MontereyEntityRegistry.class)
    
    // Services
    final GroupManager venueGroupManager = new GroupManager("venues")
    final GroupManager brokerGroupManager = new GroupManager("brokers")
    
    // The records
    private final Map<VenueId,VenueManager> venueManagers = new ConcurrentHashMap<VenueId,VenueManager>()
    private final Map<BrokerId,BrokerManager> brokerManagers = new ConcurrentHashMap<BrokerId,BrokerManager>()
    private final Map<ActorRef,ActorManager> actorManagers = new ConcurrentHashMap<ActorRef,ActorManager>()

    // The entities
    private final Map<VenueId,Venue> venues = new ConcurrentHashMap<VenueId,Venue>()
    private final Map<BrokerId,MontereyBroker> brokers = new ConcurrentHashMap<BrokerId,MontereyBroker>()
    private final Map<ActorRef,Actor> actors = new ConcurrentHashMap<ActorRef,Actor>()
    
    /**
     * This is the single policy instance that getReconfigurationPolicy returns on every call.
     */
    private final ReconfigurationPolicy defaultReconfigurationPolicy = new DefaultReconfigurationPolicy(this)
    
    private final ExecutorService executorService
    
    MontereyEntityRegistry(ManagementContext managementContext) {
        // The executor is created once per registry, and getExecutor returns this same instance
        // each time.
        this.executorService = new ExecutorServiceDelegator(managementContext)
    }
    
    ExecutorService getExecutor() {
        return executorService
    }
    
    ReconfigurationPolicy getReconfigurationPolicy() {
        return defaultReconfigurationPolicy    // FIXME Better to look it up from somewhere, rather than hard-coded reference?
    }
    
    VenueManager lookupVenueManager(VenueId venueId) {
        return venueManagers.get(venueId)
    }
    
    BrokerManager lookupBrokerManager(BrokerId brokerId) {
        return brokerManagers.get(brokerId)
    }
    
    ActorManager lookupActorManager(ActorRef actorRef) {
        return actorManagers.get(actorRef)
    }
    
    /**
     * The result keeps the input order. An unknown ref is kept with a null value rather than
     * skipped, and a ref given twice appears only once, so [a, b, a] with b unregistered gives {a:
     * managerA, b: null}.
     */
    Map<ActorRef,ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        Map result = new LinkedHashMap()
        for (ActorRef actorRef in actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef))
        }
        return result
    }
    
    /**
     * This follows the same rules as lookupActorManagers: input order, a null value for unknown
     * ids, and one entry per distinct id.
     */
    Map<VenueId,VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map result = new LinkedHashMap()
        for (VenueId venueId in venueIds) {
            result.put(venueId, lookupVenueManager(venueId))
        }
        return result
    }

    /**
     * copyOf takes a snapshot. Later add or remove calls do not change the returned set, and
     * callers cannot modify it.
     */
    Collection<BrokerId> lookupAllBrokerIds() {
        return ImmutableSet.copyOf(brokerManagers.keySet())
    }
    
    Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venueManagers.keySet())
    }
    
    Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actorManagers.keySet())
    }
    
    protected Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId)
    }
    
    protected Actor lookupActor(ActorRef actorRef) {
        return actors.get(actorRef)
    }
    
    /**
     * The lock manager stored here is what lookupVenueManager later returns for this id. Adding an
     * existing id again replaces both the entity and its manager.
     */
    protected void add(VenueId venueId, Venue venue) {
        LOG.debug "MontereyEntityRegistry: adding venue {}; {}", venueId, venue
        venues.put(venueId, venue)
        venueManagers.put(venueId, venue.getVenueLockManager())
    }
    
    protected void add(BrokerId brokerId, MontereyBroker broker) {
        LOG.debug "MontereyEntityRegistry: adding broker {}; {}", brokerId, broker
        brokers.put(brokerId, broker)
        brokerManagers.put(brokerId, broker.getBrokerLockManager())
    }
    
    protected void add(ActorRef actorRef, Actor actor) {
        LOG.debug "MontereyEntityRegistry: adding actor {}; {}", actorRef, actor
        actors.put(actorRef, actor)
        actorManagers.put(actorRef, actor.getActorLockManager())
    }
 
    /**
     * Removing an id that is not registered leaves both maps unchanged.
     */
    protected void remove(VenueId venueId) {
        LOG.debug "MontereyEntityRegistry: removing venue {}", venueId
        venues.remove(venueId)
        venueManagers.remove(venueId)
    }
    
    protected void remove(BrokerId brokerId) {
        LOG.debug "MontereyEntityRegistry: removing broker {}", brokerId
        brokers.remove(brokerId)
        brokerManagers.remove(brokerId)
    }
    
    protected void remove(ActorRef actorRef) {
        LOG.debug "MontereyEntityRegistry: removing actor {}", actorRef
        actors.remove(actorRef)
        actorManagers.remove(actorRef)
    }
}
