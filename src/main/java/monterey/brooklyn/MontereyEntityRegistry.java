/*
 * Holds two parallel concurrent maps keyed by id for each of venues, brokers and actors: one for
 * the entities and one for their lock managers. These back the BrooklynAdapter lookups that
 * control-plane transitions use. Each add or remove updates both maps of its kind together. The
 * registry also supplies two fixed group managers, a default reconfiguration policy built over
 * this registry, and an executor that delegates to the management context.
 */
package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.BrooklynAdapter;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Internal implementation to support the Monterey control plane running in Brooklyn. */
public class MontereyEntityRegistry implements BrooklynAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(MontereyEntityRegistry.class);

    private final GroupManager venueGroupManager = new GroupManager("venues");
    private final GroupManager brokerGroupManager = new GroupManager("brokers");

    /**
     * ConcurrentHashMap rejects null keys and values, so adding an entity whose lock manager is
     * null throws a NullPointerException.
     */
    private final Map<VenueId, VenueManager> venueManagers = new ConcurrentHashMap<VenueId, VenueManager>();
    private final Map<BrokerId, BrokerManager> brokerManagers = new ConcurrentHashMap<BrokerId, BrokerManager>();
    private final Map<ActorRef, ActorManager> actorManagers = new ConcurrentHashMap<ActorRef, ActorManager>();
    
    private final Map<VenueId, Venue> venues = new ConcurrentHashMap<VenueId, Venue>();
    private final Map<BrokerId, MontereyBroker> brokers = new ConcurrentHashMap<BrokerId, MontereyBroker>();
    private final Map<ActorRef, Actor> actors = new ConcurrentHashMap<ActorRef, Actor>();

    /**
     * Built during field initialisation with a reference to this registry, before the constructor
     * body runs.
     */
    private final ReconfigurationPolicy defaultReconfigurationPolicy = new DefaultReconfigurationPolicy(this);
    private final ExecutorService executorService;
    
    MontereyEntityRegistry(ManagementContext managementContext) {
        executorService = new ExecutorServiceDelegator(managementContext);
    }
    
    public GroupManager getVenueGroupManager() {
        return venueGroupManager;
    }

    public GroupManager getBrokerGroupManager() {
        return brokerGroupManager;
    }

    /**
     * Returns null for an id that was never added or has been removed.
     */
    public VenueManager lookupVenueManager(VenueId venueId) {
        return venueManagers.get(venueId);
    }
    
    public BrokerManager lookupBrokerManager(BrokerId brokerId) {
        return brokerManagers.get(brokerId);
    }
    
    public ActorManager lookupActorManager(ActorRef actorRef) {
        return actorManagers.get(actorRef);
    }
    
    /**
     * Keeps the caller's order, and ids with no manager map to null rather than being dropped; for
     * example, [a, missing] gives {a=managerOfA, missing=null}.
     */
    public Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef));
        }
        return result;
    }
    
    public Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>();
        for (VenueId venueId : venueIds) {
            result.put(venueId, lookupVenueManager(venueId));
        }
        return result;
    }
    
    public Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds) {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>();
        for (BrokerId brokerId : brokerIds) {
            result.put(brokerId, lookupBrokerManager(brokerId));
        }
        return result;
    }
    
    public Collection<BrokerId> lookupAllBrokerIds() {
        // Ids come from the manager map and are copied into an immutable set, so later adds or
        // removes do not change a result already returned.
        return ImmutableSet.copyOf(brokerManagers.keySet());
    }

    public Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venueManagers.keySet());
    }
    
    public Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actorManagers.keySet());
    }

    /**
     * Every call returns the same delegating executor created in the constructor.
     */
    public ExecutorService getExecutor() {
        return executorService;
    }
    
    public ReconfigurationPolicy getReconfigurationPolicy() {
        return defaultReconfigurationPolicy;
    }

    public Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId);
    }

    public Actor lookupActor(ActorRef actorRef) {
        return actors.get(actorRef);
    }

    /**
     * Re-adding an existing id replaces both the entity and its manager.
     */
    public void add(VenueId venueId, Venue venue) {
        LOG.debug("MontereyEntityRegistry: adding venue {}; {}", venueId, venue);
        venues.put(venueId, venue);
        venueManagers.put(venueId, venue.getVenueLockManager());
    }
    
    public void add(BrokerId brokerId, MontereyBroker broker) {
        LOG.debug("MontereyEntityRegistry: adding broker {}; {}", brokerId, broker);
        brokers.put(brokerId, broker);
        brokerManagers.put(brokerId, broker.getBrokerLockManager());
    }
    
    public void add(ActorRef actorRef, Actor actor) {
        LOG.debug("MontereyEntityRegistry: adding actor {}; {}", actorRef, actor);
        actors.put(actorRef, actor);
        actorManagers.put(actorRef, actor.getActorLockManager());
    }
    
    public void remove(VenueId venueId) {
        // Removing an unknown id changes nothing.
        LOG.debug("MontereyEntityRegistry: removing venue {}", venueId);
        venues.remove(venueId);
        venueManagers.remove(venueId);
    }
    
    public void remove(BrokerId brokerId) {
        LOG.debug("MontereyEntityRegistry: removing broker {}", brokerId);
        brokers.remove(brokerId);
        brokerManagers.remove(brokerId);
    }
    
    public void remove(ActorRef actorRef) {
        LOG.debug("MontereyEntityRegistry: removing actor {}", actorRef);
        actors.remove(actorRef);
        actorManagers.remove(actorRef);
    }
}
