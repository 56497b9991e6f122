// Stand-in for the management plane's Description: only the members this project calls.
package brooklyn.entity.basic

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/** Describes an effector method. */
@Retention(RetentionPolicy.RUNTIME)
@Target([ElementType.METHOD, ElementType.PARAMETER])
public @interface Description {
    String value()
}
