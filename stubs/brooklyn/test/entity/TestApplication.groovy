// Stand-in for the management plane's TestApplication: only the members this project calls.
package brooklyn.test.entity

import brooklyn.entity.basic.AbstractApplication

/** A plain application for tests. */
public class TestApplication extends AbstractApplication {
}
