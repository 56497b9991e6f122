/*
 * Extends the in-memory fixture so the test app persists to a fresh temporary directory and can be
 * restored from it mid-test. setup creates the directory before the parent setup, which builds the
 * management context through newManagementContext. rebind then waits for persistence, terminates
 * the old context, reloads the app and re-resolves the fields tests read.
 */
package monterey.brooklyn

import brooklyn.entity.basic.AbstractApplication
import brooklyn.entity.rebind.RebindTestUtils
import brooklyn.management.internal.LocalManagementContext
import com.google.common.base.Predicates
import com.google.common.collect.Iterables
import com.google.common.io.Files
import monterey.brooklyn.inmemory.InmemoryFixture
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class RebindableInmemoryFixture extends InmemoryFixture {

    public final static Logger log = LoggerFactory.getLogger(RebindableInmemoryFixture.class)

    protected ClassLoader classLoader = getClass().getClassLoader()
    protected File mementoDir

    @Override
    public void setup() {
        // Must come before super.setup, because newManagementContext reads mementoDir.
        mementoDir = Files.createTempDir()
        super.setup()
    }
    
    @Override
    public void shutdown() {
        super.shutdown()
        // The null check covers shutdown when setup never created the directory.
        if (mementoDir != null) RebindTestUtils.deleteMementoDir(mementoDir)
    }
    
    @Override
    protected LocalManagementContext newManagementContext() {
        return RebindTestUtils.newPersistingManagementContext(mementoDir, classLoader)
    }
    
    // Stops the current management context and restores the app from the memento dir
    protected void rebind() throws Exception {
        log.info("Rebinding app, using dir "+mementoDir)
        // Waiting before terminating ensures the latest state is on disk to rebind from.
        RebindTestUtils.waitForPersisted(app)
        ((LocalManagementContext) managementContext).terminate()
        app = (AbstractApplication) RebindTestUtils.rebind(mementoDir, classLoader)
        managementContext = app.getManagementSupport().getManagementContext(false)
        montereyNetwork = Iterables.find(app.getChildren(), Predicates.instanceOf(MontereyNetwork.class))
        // The locations are found by name; find yields null if no location matches.
        loc = app.getLocations().find { it.getName() == "london" }
        loc2 = app.getLocations().find { it.getName() == "tokyo" }
    }
}
