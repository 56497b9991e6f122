// Stand-in for the management plane's ImplementedBy: only the members this project calls.
package brooklyn.entity.proxying

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/** Names the class that implements an entity interface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ImplementedBy {
    Class<?> value()
}
