/*
 * Disabled integration test that starts a Karaf venue on localhost with its own java.util.logging
 * properties file, then checks that the venue's log output lands in the file that properties file
 * names. Before each test, setup builds a fresh managed application and a localhost location.
 * After each test, teardown destroys that application, even when the test fails. The test writes
 * the properties to a temp file, passes its path through the venue's config, starts the app, and
 * then reads the log.
 */
package monterey.brooklyn

import brooklyn.entity.basic.ApplicationBuilder
import brooklyn.entity.basic.Entities
import brooklyn.entity.messaging.jms.JMSBroker
import brooklyn.entity.proxying.EntitySpecs
import brooklyn.location.MachineProvisioningLocation
import brooklyn.location.basic.LocalhostMachineProvisioningLocation
import brooklyn.test.entity.TestApplication
import brooklyn.util.IdGenerator
import brooklyn.util.internal.TimeExtras
import com.google.common.base.Charsets
import com.google.common.io.Files
import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.BeforeMethod
import org.testng.annotations.Test

class KarafVenueTest {
   
    static {
        // Runs once at class load, before any test method.
        TimeExtras.init()
    }
   
    MachineProvisioningLocation localhost
    TestApplication app
    Venue venue
    JMSBroker broker
    MontereyEntityRegistry montereyEntityRegistry
	   
    @BeforeMethod(alwaysRun=true)
    public void setup() {
        // The location can hand out two machines.
        localhost = new LocalhostMachineProvisioningLocation(name:'localhost', count:2, address:"localhost")
        app = ApplicationBuilder.newManagedApp(TestApplication.class)
        montereyEntityRegistry = new MontereyEntityRegistry(app.managementContext)
    }
   
    @AfterMethod(alwaysRun=true)
    public void shutdown() {
        if (app!=null) Entities.destroyAll(app)
    }

    @Test(enabled=false,groups="Integration")
    public void testLoggingPropertiesFileCopiedAndInstalled() {
        // A random suffix keeps separate runs from sharing one log file in /tmp.
        String logPath = "/tmp/venue-test-log-"+IdGenerator.makeRandomId(4)+".log"
        File logFile = new File(logPath)
        // The FileHandler pattern is the exact log path, so the assertions below read the file the
        // venue wrote.
        String loggingProps = ".level=INFO\n"+
            "handlers=java.util.logging.FileHandler\n"+
            "java.util.logging.FileHandler.pattern="+logPath
                
        final File loggingPropsFile = makeTempFileOnDisk("venueTestLogging", ".properties", loggingProps.getBytes())
        try {
            String venueId = IdGenerator.makeRandomId(8)
            venue  = app.createAndManageChild(EntitySpecs.spec(KarafVenue.class)
                    .displayName("Test Venue")
                    .configure('venueId', venueId)
                    .configure('jmxPort', "8099+")
                    .configure('rmiPort', "9099+")
                    .configure(KarafVenue.SUGGESTED_LOGGING_PROPERTIES_FILE, loggingPropsFile.getAbsolutePath()))
            app.start([localhost])
            Assert.assertTrue(logFile.exists())
            String logContents = Files.toString(logFile, Charsets.UTF_8)
            Assert.assertTrue(logContents.contains("Starting venue"))            
        } catch (Throwable t) {
            loggingPropsFile.delete()
            logFile.delete()
            throw t
        }
        
        loggingPropsFile.delete()
        logFile.delete()
    }

    
    private static File makeTempFileOnDisk(String name, String suffix, byte... bytes) throws IOException {
        File tempFileOnDisk = File.createTempFile("monterey-file-"+name, suffix)
        // Acts as a backstop when the explicit deletes are never reached.
        tempFileOnDisk.deleteOnExit()
        Files.write(bytes, tempFileOnDisk)
        return tempFileOnDisk

    }
}
