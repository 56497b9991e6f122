// Stand-in for the management plane's ConfigKey: only the members this project calls.
package brooklyn.config

/** A named, typed configuration value of an entity, with a default used when no owner sets it. */
public interface ConfigKey<T> {
    String getName()
    Class<T> getType()
    String getDescription()
    T getDefaultValue()
}
