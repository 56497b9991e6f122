// Stand-in for the management plane's PortAttributeSensorAndConfigKey: only the members this project calls.
package brooklyn.event.basic

/** The port a process listens on: configured as the port wanted, published as the port taken. */
public class PortAttributeSensorAndConfigKey extends BasicAttributeSensorAndConfigKey<Integer> {
    public PortAttributeSensorAndConfigKey(String name, String description = name, Integer defaultValue = null) {
        super(Integer, name, description, defaultValue)
    }
}
