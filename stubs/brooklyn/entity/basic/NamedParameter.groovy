// Stand-in for the management plane's NamedParameter: only the members this project calls.
package brooklyn.entity.basic

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/** The name under which an effector's argument is passed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface NamedParameter {
    String value()
}
