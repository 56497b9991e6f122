// Stand-in for the management plane's JavaAppUtils: only the members this project calls.
package brooklyn.entity.java

import java.lang.management.ManagementFactory

import brooklyn.entity.basic.EntityLocal
import brooklyn.event.adapter.JmxSensorAdapter

public class JavaAppUtils {
    /** Polls the JVM's thread count through the adapter into the UsesJavaMXBeans sensor. */
    public static void connectMXBeanSensors(EntityLocal entity, JmxSensorAdapter jmxAdapter) {
        jmxAdapter.objectName(ManagementFactory.THREAD_MXBEAN_NAME).attribute("ThreadCount").subscribe(
                UsesJavaMXBeans.CURRENT_THREAD_COUNT)
    }
}
