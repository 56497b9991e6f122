// Stand-in for the management plane's EntityInternal: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.management.ManagementContext
import brooklyn.management.SubscriptionContext

public interface EntityInternal extends EntityLocal {
    ManagementContext getManagementContext()
    SubscriptionContext getSubscriptionContext()
}
