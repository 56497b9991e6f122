// Stand-in for the management plane's ConfigSensorAdapter: only the members this project calls.
package brooklyn.event.adapter

import java.lang.reflect.Field
import java.lang.reflect.Modifier

import brooklyn.event.basic.BasicAttributeSensorAndConfigKey

/**
 * On activation, publishes the config value of each sensor-and-config key declared by the entity's
 * class or interfaces, as that sensor, unless the sensor already has a value.
 */
public class ConfigSensorAdapter extends AbstractSensorAdapter {
    @Override
    public void activate() {
        Set<Class> types = [] as LinkedHashSet
        for (Class c = entity.getClass(); c != null; c = c.superclass) {
            types.add(c)
            types.addAll(allInterfaces(c))
        }
        for (Class c : types) {
            for (Field f : c.declaredFields) {
                if (!Modifier.isStatic(f.modifiers) || !BasicAttributeSensorAndConfigKey.isAssignableFrom(f.type)) continue
                f.setAccessible(true)
                BasicAttributeSensorAndConfigKey key = (BasicAttributeSensorAndConfigKey) f.get(null)
                if (entity.getAttribute(key) == null && entity.getConfig(key) != null) entity.setAttribute(key, entity.getConfig(key))
            }
        }
    }

    private static Set<Class> allInterfaces(Class c) {
        Set<Class> result = [] as LinkedHashSet
        for (Class i : c.interfaces) {
            result.add(i)
            result.addAll(allInterfaces(i))
        }
        return result
    }

    @Override
    public void deactivate() {
    }
}
