/*
 * Read-only lookups over a running MontereyNetwork: where each actor runs, an attribute of every
 * actor, where each venue runs, and per-source usage counts turned around to be keyed by source.
 * Every call reads the network's current members and returns a new map.
 */
package monterey.brooklyn

import brooklyn.event.AttributeSensor
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.location.Location

import com.google.common.collect.Iterables

import monterey.actor.ActorRef
import monterey.venue.management.VenueId

public class MontereyNetworkQuerier {

    private final MontereyNetwork network

    public MontereyNetworkQuerier(MontereyNetwork network) {
        this.network = network
    }

    /**
     * Maps each actor to the venue entity named by its VENUE_ID (null while it has no venue).
     */
    public Map<Actor, Venue> lookupVenueOfAllActors() {
        Map<Actor, Venue> result = [:]
        getAllActors().each { Actor actor ->
            String venueId = actor.getAttribute(Actor.VENUE_ID)
            result.put(actor, venueId != null ? network.getVenue(new VenueId(venueId)) : null)
        }
        return result
    }

    /**
     * Maps each actor accepted by the filter (all actors if no filter) to its value of the named
     * attribute, including null for actors where it is unset.
     */
    public Map<Actor, Object> lookupAttributeOfAllActors(String attributeName, Closure filter=null) {
        AttributeSensor sensor = new BasicAttributeSensor(Object, attributeName)
        Map<Actor, Object> result = [:]
        getAllActors().each { Actor actor ->
            if (filter == null || filter.call(actor)) result.put(actor, actor.getAttribute(sensor))
        }
        return result
    }

    /**
     * Maps each venue to its first location (null if it has none).
     */
    public Map<Venue, Location> lookupLocationOfAllVenues() {
        Map<Venue, Location> result = [:]
        network.getVenues().each { Venue venue ->
            result.put(venue, Iterables.getFirst(venue.getLocations(), null))
        }
        return result
    }

    /**
     * The named attribute of each actor maps a source actor to a usage value (e.g. messages
     * received from it); the result maps each source to the actors it uses and those values.
     */
    public Map<ActorRef, Map<ActorRef, Object>> lookupActorUsageBySource(String attributeName) {
        Map<ActorRef, Map<ActorRef, Object>> result = [:]
        lookupAttributeOfAllActors(attributeName).each { Actor target, Object usage ->
            ((Map) usage)?.each { ActorRef source, Object value ->
                Map<ActorRef, Object> targets = result.get(source)
                if (targets == null) {
                    targets = [:]
                    result.put(source, targets)
                }
                targets.put(target.getActorRef(), value)
            }
        }
        return result
    }

    private Collection<Actor> getAllActors() {
        return network.getActors().getMembers().findAll { it instanceof Actor }
    }
}
