// Stand-in for the management plane's ManagementContext: only the members this project calls.
package brooklyn.management

import brooklyn.entity.Entity
import brooklyn.util.task.BasicExecutionManager

/** Knows the managed entities by id, delivers their sensor events and runs their tasks. */
public interface ManagementContext {
    void manage(Entity entity)
    void unmanage(Entity entity)
    boolean isManaged(Entity entity)
    Entity getEntity(String id)
    Collection<Entity> getEntities()
    SubscriptionManager getSubscriptionManager()
    BasicExecutionManager getExecutionManager()
    EntityManager getEntityManager()
}
