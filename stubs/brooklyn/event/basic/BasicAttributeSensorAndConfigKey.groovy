// Stand-in for the management plane's BasicAttributeSensorAndConfigKey: only the members this project calls.
package brooklyn.event.basic

import brooklyn.config.ConfigKey

/**
 * An attribute sensor that is also a config key of the same name, so an entity can be configured
 * with a value that it then publishes.
 */
public class BasicAttributeSensorAndConfigKey<T> extends BasicAttributeSensor<T> implements ConfigKey<T> {
    final T defaultValue

    public BasicAttributeSensorAndConfigKey(Class<T> type, String name, String description = name, T defaultValue = null) {
        super(type, name, description)
        this.defaultValue = defaultValue
    }

    public ConfigKey<T> getConfigKey() {
        return this
    }
}
