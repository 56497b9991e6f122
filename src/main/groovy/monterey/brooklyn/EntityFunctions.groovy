/*
 * Guava functions over entities, for transforming collections of entities.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor

import com.google.common.base.Function

public class EntityFunctions {

    /**
     * Maps each entity to its current value of the given attribute (null if unset).
     */
    public static <T> Function<Entity, T> valueOf(final AttributeSensor<T> sensor) {
        return new Function<Entity, Object>() {
            public Object apply(Entity input) {
                return input.getAttribute(sensor)
            }
        }
    }
}
