// Stand-in for the management plane's UsesJavaMXBeans: only the members this project calls.
package brooklyn.entity.java

import brooklyn.event.basic.BasicAttributeSensor

/** An entity that publishes readings of its JVM's platform MXBeans. */
public interface UsesJavaMXBeans {
    public static final BasicAttributeSensor<Integer> CURRENT_THREAD_COUNT = new BasicAttributeSensor<Integer>(
            Integer.class, "java.metrics.threads.current", "Current number of threads")
}
