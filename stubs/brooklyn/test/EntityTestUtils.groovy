// Stand-in for the management plane's EntityTestUtils: only the members this project calls.
package brooklyn.test

import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor

import org.testng.Assert

public class EntityTestUtils {
    public static <T> void assertAttributeEquals(Entity entity, AttributeSensor<T> attribute, T expected) {
        Assert.assertEquals(entity.getAttribute(attribute), expected, "entity="+entity+"; attribute="+attribute)
    }

    public static <T> void assertAttributeEqualsEventually(Entity entity, AttributeSensor<T> attribute, T expected) {
        TestUtils.executeUntilSucceeds { assertAttributeEquals(entity, attribute, expected) }
    }
}
