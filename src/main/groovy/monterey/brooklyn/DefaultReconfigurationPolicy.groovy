/*
 * Chooses venues and primary brokers for actor placement and failover by scanning the ids held in
 * a MontereyEntityRegistry. Each choice takes the first contender, in the registry's iteration
 * order, whose manager reports it is running, skipping the old venue or broker when one is being
 * replaced. When no contender qualifies, an InvalidConfigurationException is thrown. No choice is
 * remembered between calls, so each result depends only on the registry's state when the call is
 * made.
 */
package monterey.brooklyn

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.control.BrokerManager
import monterey.control.InvalidConfigurationException
import monterey.control.ReconfigurationPolicy
import monterey.control.VenueManager
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class DefaultReconfigurationPolicy implements ReconfigurationPolicy {
    
    private static final Logger LOG = LoggerFactory.getLogger(DefaultReconfigurationPolicy.class)

    /**
     * The only state this class holds. Every method re-reads ids and running flags from it, so the
     * outcome follows the registry's current order and liveness.
     */
    private final MontereyEntityRegistry registry
    
    DefaultReconfigurationPolicy(MontereyEntityRegistry registry) {
        this.registry = registry
    }
    
    @Override
    public VenueId chooseNewVenue(ActorRef actorRef, VenueId oldVenueId) {
        VenueId result = doChooseNewVenue(actorRef, oldVenueId)
        LOG.debug("DefaultReconfigurationPolicy: chosen new venues for actor {}: old venue {}; new {}", actorRef, oldVenueId, result)
        return result
    }
    
    @Override
    public Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId oldVenueId) {
        // A LinkedHashMap keeps entries in input order. A repeated actorRef overwrites its earlier
        // entry, and empty input returns an empty map without reading the registry.
        Map result = new LinkedHashMap()
        for (ActorRef actorRef in actorRefs) {
            // Each actor is placed independently. If the registry does not change during the loop,
            // every actor goes to the same first running alternative rather than being spread
            // across venues.
            result.put(actorRef, chooseNewVenue(actorRef, oldVenueId))
        }
        LOG.debug("DefaultReconfigurationPolicy: chosen new venues for actors: old venue {}; new {}", oldVenueId, result)
        return result
    }

    /**
     * For example, with venues [A running, B stopped, C running] and old venue A, A is skipped as
     * the old venue, B is skipped as stopped, and C is returned.
     */
    private VenueId doChooseNewVenue(ActorRef actorRef, VenueId oldVenueId) {
        Collection contenderIds = registry.lookupAllVenueIds()
        for (VenueId contenderId in contenderIds) {
            VenueManager contender = registry.lookupVenueManager(contenderId)
            // oldVenueId must be non-null because equals is called on it. The old venue is
            // excluded even when it is running.
            if (!oldVenueId.equals(contenderId) && contender.isRunning()) {
                return contenderId
            }
        }
        LOG.debug("DefaultReconfigurationPolicy: no venues running; throwing InvalidConfigurationExceptiom; inspected venues {})", contenderIds)
        // Reached when every id was the old venue or was not running, and also when the registry
        // has no venues at all.
        throw new InvalidConfigurationException("No alternative venue available for actor "+actorRef+"; old venue "+oldVenueId)
    }
    
    @Override
    public BrokerId choosePrimaryBroker(VenueId venueId) {
        // venueId takes no part in the choice and appears only in the log and the exception.
        Collection contenderIds = registry.lookupAllBrokerIds()
        for (BrokerId contenderId in contenderIds) {
            BrokerManager contender = registry.lookupBrokerManager(contenderId)
            if (contender.isRunning()) {
                LOG.debug("DefaultReconfigurationPolicy: chosen primary broker {} for venue {}", contenderId, venueId)
                return contenderId
            }
        }
        LOG.debug("DefaultReconfigurationPolicy: no brokers running; throwing InvalidConfigurationExceptiom; inspected brokers {})", contenderIds)
        throw new InvalidConfigurationException("No broker available for venue "+venueId)
    }
    
    @Override
    public BrokerId chooseNewPrimaryBroker(VenueId venueId, BrokerId oldBrokerId) {
        Collection contenderIds = registry.lookupAllBrokerIds()
        for (BrokerId contenderId in contenderIds) {
            BrokerManager contender = registry.lookupBrokerManager(contenderId)
            // This matches the venue rule: oldBrokerId must be non-null, and the old broker is
            // skipped even when it is running.
            if (!oldBrokerId.equals(contenderId) && contender.isRunning()) {
                LOG.debug("DefaultReconfigurationPolicy: chosen new primary broker {} for venue {}; old broker {}", contenderId, venueId, oldBrokerId)
                return contenderId
            }
        }
        LOG.debug("DefaultReconfigurationPolicy: no brokers running; throwing InvalidConfigurationExceptiom; inspected brokers {})", contenderIds)
        throw new InvalidConfigurationException("No alternative primary broker available for venue "+venueId+"; old broker "+oldBrokerId)
    }

    @Override
    public VenueId chooseVenueForNewActor(ActorSpec actorSpec) {
        // The spec is ignored, so any running venue can be chosen.
        return doChooseVenueForNewActor()
    }
    
    @Override
    public VenueId chooseVenueForNewActor(ActorRef actorRef) {
        // The actorRef is ignored, so both overloads return the same venue for the same registry
        // state.
        return doChooseVenueForNewActor()
    }

    private VenueId doChooseVenueForNewActor() {
        Collection contenderIds = registry.lookupAllVenueIds()
        for (VenueId contenderId in contenderIds) {
            VenueManager contender = registry.lookupVenueManager(contenderId)
            if (contender.isRunning()) {
                LOG.debug("DefaultReconfigurationPolicy: chosen venue {} for new actor", contenderId)
                return contenderId
            }
        }
        LOG.debug("DefaultReconfigurationPolicy: no venues running; throwing InvalidConfigurationExceptiom; inspected venues {})", contenderIds)
        throw new InvalidConfigurationException("No venue available for new actor")
    }

}
