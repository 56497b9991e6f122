// Stand-in for the management plane's PortAttributeSensorAndConfigKey: only the members this project calls.
package brooklyn.event.basic

import brooklyn.config.ConfigKey
import brooklyn.location.PortRange
import brooklyn.location.basic.PortRanges

/**
 * The port a process listens on: configured as the ports wanted (read through this key as a
 * PortRange, through {@link #getConfigKey()} as given), published as the port taken.
 */
public class PortAttributeSensorAndConfigKey extends BasicAttributeSensorAndConfigKey<Integer> {
    public PortAttributeSensorAndConfigKey(String name, String description = name, Integer defaultValue = null) {
        super(Integer, name, description, defaultValue)
    }

    @Override
    public ConfigKey<Integer> getConfigKey() {
        return new BasicConfigKey<Integer>(Integer, name, description, defaultValue)
    }

    public PortRange toPortRange(Object value) {
        if (value == null || value instanceof PortRange) return (PortRange) value
        return value instanceof Integer ? PortRanges.fromInteger(value) : PortRanges.fromString(value.toString())
    }
}
