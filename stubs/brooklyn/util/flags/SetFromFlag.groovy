// Stand-in for the management plane's SetFromFlag: only the members this project calls.
package brooklyn.util.flags

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/** On a config key: the constructor flag that sets it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetFromFlag {
    String value() default ""
}
