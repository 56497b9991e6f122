// Stand-in for the management plane's LocalManagementContext: only the members this project calls.
package brooklyn.management.internal

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import brooklyn.entity.Entity
import brooklyn.management.EntityManager
import brooklyn.management.ManagementContext
import brooklyn.management.SubscriptionManager
import brooklyn.util.task.BasicExecutionManager

/**
 * Management in this process. Managing an entity manages its descendants too; listeners (such as
 * dynamic groups) hear of each entity that becomes managed or unmanaged.
 */
public class LocalManagementContext implements ManagementContext {
    private final Map<String, Entity> entities = new ConcurrentHashMap<String, Entity>()
    private final BasicExecutionManager executionManager = new BasicExecutionManager()
    private final SubscriptionManager subscriptionManager = new SubscriptionManager(executionManager.executor)
    final List<Closure> managementListeners = new CopyOnWriteArrayList<Closure>()

    public void manage(Entity entity) {
        if (entities.containsKey(entity.id)) return
        entities.put(entity.id, entity)
        managementListeners.each { it.call(entity, true) }
        entity.ownedChildren.each { manage(it) }
    }

    public void unmanage(Entity entity) {
        entity.ownedChildren.each { unmanage(it) }
        if (entities.remove(entity.id) == null) return
        subscriptionManager.unsubscribeAll(entity)
        managementListeners.each { it.call(entity, false) }
    }

    public EntityManager getEntityManager() {
        return { spec -> spec.create() } as EntityManager
    }

    public boolean isManaged(Entity entity) {
        return entities.containsKey(entity.id)
    }

    public Entity getEntity(String id) {
        return entities.get(id)
    }

    public Collection<Entity> getEntities() {
        return new ArrayList<Entity>(entities.values())
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager
    }

    public BasicExecutionManager getExecutionManager() {
        return executionManager
    }

    public void terminate() {
        executionManager.shutdownNow()
    }
}
