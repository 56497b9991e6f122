/*
 * An entity that runs in an Apache Karaf container, installed and launched on a machine by a
 * KarafSshDriver; its config says how the container's JVM is reached and launched.
 */
package monterey.brooklyn.karaf

import brooklyn.entity.Entity
import brooklyn.entity.basic.SoftwareProcess
import brooklyn.event.basic.BasicConfigKey
import brooklyn.event.basic.PortAttributeSensorAndConfigKey
import brooklyn.util.flags.SetFromFlag

public interface KarafContainer extends Entity {
    @SetFromFlag("version")
    public static final BasicConfigKey<String> SUGGESTED_VERSION = new BasicConfigKey<String>(String, SoftwareProcess.SUGGESTED_VERSION.name, "Version of the container", "4.0.0-M4")

    @SetFromFlag("jmxPort")
    public static final PortAttributeSensorAndConfigKey JMX_PORT = new PortAttributeSensorAndConfigKey("karaf.jmx.port", "JMX registry port of the container", 1099)

    @SetFromFlag("rmiPort")
    public static final PortAttributeSensorAndConfigKey RMI_PORT = new PortAttributeSensorAndConfigKey("karaf.rmi.port", "JMX RMI server port of the container", 44444)

    @SetFromFlag("javaSysProps")
    public static final BasicConfigKey<Map> JAVA_SYSPROPS = new BasicConfigKey<Map>(Map, "karaf.java.sysprops", "Java system properties of the container", [:])

    @SetFromFlag("env")
    public static final BasicConfigKey<Map> SHELL_ENVIRONMENT = new BasicConfigKey<Map>(Map, "karaf.shell.env", "Shell environment of the container", [:])
}
