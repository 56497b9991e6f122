/*
 * Application type, implemented by a class nested in MontereyConfigTest, that can build a new
 * MontereyNetwork structure.
 */
package monterey.brooklyn;

import brooklyn.entity.basic.StartableApplication;
import brooklyn.entity.proxying.ImplementedBy;

@ImplementedBy(MontereyConfigTest.StructureDeclaredInAppApplicationImpl.class)
public interface StructureDeclaredInAppApplication extends StartableApplication {
    public MontereyNetwork newMontereyNetworkStructure();
}
