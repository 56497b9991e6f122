// Stand-in for the management plane's BasicConfigKey: only the members this project calls.
package brooklyn.event.basic

import brooklyn.config.ConfigKey

/** A config key identified by its name. */
public class BasicConfigKey<T> implements ConfigKey<T>, Serializable {
    final Class<T> type
    final String name
    final String description
    final T defaultValue

    public BasicConfigKey(Class<T> type, String name, String description = name, T defaultValue = null) {
        this.type = type
        this.name = name
        this.description = description
        this.defaultValue = defaultValue
    }

    @Override
    boolean equals(Object o) {
        return o instanceof ConfigKey && name == ((ConfigKey) o).name
    }

    @Override
    int hashCode() {
        return name.hashCode()
    }

    @Override
    String toString() {
        return "ConfigKey: "+name
    }
}
