// Stand-in for the management plane's AbstractEntity: only the members this project calls.
package brooklyn.entity.basic

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.CopyOnWriteArrayList

import brooklyn.config.ConfigKey
import brooklyn.entity.Effector
import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor
import brooklyn.event.Sensor
import brooklyn.event.SensorEventListener
import brooklyn.event.basic.BasicSensorEvent
import brooklyn.event.basic.PortAttributeSensorAndConfigKey
import brooklyn.location.Location
import brooklyn.management.ManagementContext
import brooklyn.management.SubscriptionContext
import brooklyn.management.Task
import brooklyn.management.internal.LocalManagementContext
import brooklyn.util.IdGenerator
import brooklyn.util.flags.SetFromFlag

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base of every entity. The flags {@code owner}, {@code displayName} (or {@code name}) and each
 * name given by a {@link SetFromFlag} on a config key of the class or its interfaces are read from
 * the constructor's map. Config is looked up on the entity, then on its owners, then the key's
 * default. Attribute changes and emitted notifications are published to subscribers through the
 * management context, which is the owner's (an entity with no owner has its own).
 */
public abstract class AbstractEntity implements EntityInternal {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractEntity.class)

    final String id = IdGenerator.makeRandomId(8)
    String displayName
    String description
    protected Entity owner
    private final List<Entity> ownedChildren = new CopyOnWriteArrayList<Entity>()
    private final List<Location> locations = new CopyOnWriteArrayList<Location>()
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>())
    protected final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>())
    private final List<Object> enrichers = new CopyOnWriteArrayList<Object>()
    private final List<Object> policies = new CopyOnWriteArrayList<Object>()
    private ManagementContext ownManagementContext

    public AbstractEntity(Map flags = [:], Entity owner = null) {
        Map f = flags ?: [:]
        displayName = f.displayName ?: f.name ?: getClass().simpleName+":"+id.substring(0, 4)
        description = f.description
        configureFromFlags(f)
        Entity o = owner ?: (Entity) f.owner
        if (o != null) setOwner(o)
    }

    private void configureFromFlags(Map flags) {
        Set<Class> types = [] as LinkedHashSet
        for (Class c = getClass(); c != null; c = c.superclass) {
            types.add(c)
            collectInterfaces(c, types)
        }
        for (Class c : types) {
            for (Field field : c.declaredFields) {
                SetFromFlag flag = field.getAnnotation(SetFromFlag)
                // Only static fields holding a ConfigKey are read from the flags in this stub, so
                // an instance field marked SetFromFlag is left unset; Brooklyn also sets such
                // instance fields from the matching flag.
                if (flag == null || !Modifier.isStatic(field.modifiers)) continue
                String name = flag.value() ?: field.name
                if (!flags.containsKey(name)) continue
                field.setAccessible(true)
                Object key = field.get(null)
                if (key instanceof ConfigKey) config.put(((ConfigKey) key).name, flags.get(name))
            }
        }
        // a config key given as the flag's key sets that config directly
        flags.each { k, v -> if (k instanceof ConfigKey) config.put(((ConfigKey) k).name, v) }
    }

    private static void collectInterfaces(Class c, Set<Class> result) {
        for (Class i : c.interfaces) {
            if (result.add(i)) collectInterfaces(i, result)
        }
    }

    public Entity getOwner() {
        return owner
    }

    public void setOwner(Entity newOwner) {
        if (owner.is(newOwner)) return
        clearOwner()
        owner = newOwner
        ((AbstractEntity) newOwner).addOwnedChild(this)
    }

    public void clearOwner() {
        Entity old = owner
        owner = null
        if (old != null) ((AbstractEntity) old).removeOwnedChild(this)
    }

    public Entity addOwnedChild(Entity child) {
        if (!ownedChildren.contains(child)) ownedChildren.add(child)
        if (((AbstractEntity) child).owner == null) ((AbstractEntity) child).owner = this
        ManagementContext ctx = getManagementContext()
        if (ctx.isManaged(this)) ctx.manage(child)
        return child
    }

    public boolean removeOwnedChild(Entity child) {
        return ownedChildren.remove(child)
    }

    public Collection<Entity> getOwnedChildren() {
        return ownedChildren
    }

    public Collection<Entity> getChildren() {
        return ownedChildren
    }

    public Entity getApplication() {
        Entity e = this
        while (e.owner != null) e = e.owner
        return e instanceof AbstractApplication ? e : null
    }

    public Collection<Location> getLocations() {
        return locations
    }

    public ManagementContext getManagementContext() {
        if (owner != null) return ((EntityInternal) owner).getManagementContext()
        synchronized (this) {
            if (ownManagementContext == null) ownManagementContext = new LocalManagementContext()
            return ownManagementContext
        }
    }

    public SubscriptionContext getSubscriptionContext() {
        return new SubscriptionContext(getManagementContext().subscriptionManager, this)
    }

    public <T> T getAttribute(AttributeSensor<T> sensor) {
        return (T) attributes.get(sensor.name)
    }

    public <T> T setAttribute(AttributeSensor<T> sensor, T value) {
        T old = (T) attributes.put(sensor.name, value)
        emit(sensor, value)
        return old
    }

    public <T> void emit(Sensor<T> sensor, T value) {
        getManagementContext().subscriptionManager.publish(new BasicSensorEvent<T>(sensor, this, value))
    }

    public <T> T getConfig(ConfigKey<T> key) {
        for (Entity e = this; e != null; e = e.owner) {
            Map c = ((AbstractEntity) e).config
            if (c.containsKey(key.name)) return portRangeIfPortKey(key, c.get(key.name))
        }
        return portRangeIfPortKey(key, key.defaultValue)
    }

    private static Object portRangeIfPortKey(ConfigKey key, Object value) {
        return key instanceof PortAttributeSensorAndConfigKey ? key.toPortRange(value) : value
    }

    public <T> T setConfig(ConfigKey<T> key, T value) {
        return (T) config.put(key.name, value)
    }

    public <T> Object subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return getManagementContext().subscriptionManager.subscribe(this, producer, sensor, listener)
    }

    public void addEnricher(Object enricher) {
        enrichers.add(enricher)
        enricher.setEntity(this)
    }

    public Collection<Object> getEnrichers() {
        return enrichers
    }

    public void addPolicy(Object policy) {
        policies.add(policy)
        policy.setEntity(this)
    }

    public Collection<Object> getPolicies() {
        return policies
    }

    /** Calls the effector on the management plane's threads; the task's get() returns its result. */
    public <T> Task<T> invoke(Effector<T> effector, Map<String, ?> parameters) {
        return getManagementContext().executionManager.submit({ effector.call(this, parameters) })
    }

    @Override
    String toString() {
        return getClass().simpleName+"["+displayName+":"+id+"]"
    }
}
