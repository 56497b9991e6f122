// Stand-in for the management plane's Entities: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable
import brooklyn.management.internal.LocalManagementContext

public class Entities {
    public static void manage(Entity entity) {
        ((EntityInternal) entity).managementContext.manage(entity)
    }

    public static boolean isManaged(Entity entity) {
        return ((EntityInternal) entity).managementContext.isManaged(entity)
    }

    /** Stops the application, unmanages it and ends its management context. */
    public static void destroyAll(Entity app) {
        LocalManagementContext ctx = (LocalManagementContext) ((EntityInternal) app).managementContext
        try {
            if (app instanceof Startable) ((Startable) app).stop()
        } finally {
            ctx.unmanage(app)
            ctx.terminate()
        }
    }
}
