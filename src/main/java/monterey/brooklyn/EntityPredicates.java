/*
 * Builds Guava predicates that filter Brooklyn entities and locations. They test by class, by
 * whether every location of an entity lies inside a given location, by the actor type named in an
 * actor's spec, and by location id. Each predicate is an anonymous class that captures only its
 * argument and keeps no other state. All but instanceOf override toString to name the test and its
 * argument, and inLocation prints that text in its trace log.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.location.Location;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.Iterator;

import monterey.actor.ActorSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntityPredicates {

    protected static final Logger LOG = LoggerFactory.getLogger(EntityPredicates.class);

    public static Predicate<Object> instanceOf(final Class<?> clazz) { 
        return Predicates.instanceOf(clazz);
    }
    
    public static Predicate<Entity> inLocation(final Location loc) {
        return new Predicate<Entity>() {
                public boolean apply(Entity entity){
                    Collection<Location> entityLocs = entity.getLocations();
                    final boolean result;
                    // An entity with no locations never matches, although containsAllLocations on
                    // an empty collection would return true.
                    if (entityLocs.isEmpty()) {
                        result = false;
                    } else {
                        result = containsAllLocations(entityLocs);
                    }
                    if (LOG.isTraceEnabled()) LOG.trace("{} checking entity {}: {}", new Object[] {this, entity, result});
                    return result;
                }
                public String toString() {
                    return "IsInLocation("+loc.getName()+")";
                }
                private boolean containsAllLocations(Collection<? extends Location> sublocs) {
                    for (Location subloc : sublocs) {
                        // One location outside loc makes the whole entity fail; for example,
                        // locations {A, B} where only A is inside loc gives false.
                        if (!loc.containsLocation(subloc)) return false;
                    }
                    return true;
                }
            };
    }
    
    public static Predicate<Entity> ofActorType(final Class<? extends monterey.actor.Actor> clazz) {
        return new Predicate<Entity>() {
            public boolean apply(Entity entity) {
                if (!(entity instanceof monterey.brooklyn.Actor)) return false;
                monterey.brooklyn.Actor actor = (monterey.brooklyn.Actor) entity;
                ActorSpec actorSpec = actor.getConfig(Actor.ACTOR_SPEC.getConfigKey());
                // The spec's type string is compared with the canonical name, so a nested class
                // must appear as Outer.Inner rather than Outer$Inner; an actor with no spec never
                // matches.
                if (actorSpec != null && actorSpec.getType().equals(clazz.getCanonicalName())) return true;
                return false;
            }
            public String toString() {
                return "IsActorType("+clazz.getName()+")";
            }
        };
    }
    
    public static Predicate<Location> locationIdEqualTo(final String id){
        return new Predicate<Location>() {
            public boolean apply(Location input){
                // A null location yields false instead of throwing.
                if (input!=null && input.getId().equals(id)) return true;
                return false;
            }
            public String toString() {
                return "idEqualTo("+id+")";
            }
        };        
    }
}
