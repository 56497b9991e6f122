/*
 * Checks that a network's default venue, built as newVenue builds it with no version flag, gets
 * through its driver's install, customise and launch scripts on a machine. No Karaf container
 * runs here, so the JMX connect that KarafVenue.start makes next is not tried.
 */
package monterey.brooklyn

import brooklyn.location.basic.SshMachineLocation
import org.testng.Assert
import org.testng.annotations.Test

public class DefaultVenueTest {

    @Test
    public void testDefaultVenueDriverStartsWithDefaultVersion() {
        Venue venue = new MontereyNetwork().newVenue([:], "karafvenue1", null)
        KarafVenueSshDriver driver = new KarafVenueSshDriver(venue, new SshMachineLocation(address: "localhost"))
        driver.start()
        Assert.assertEquals(driver.untarredDirName, "monterey-venue-karaf-4.0.0-M4")
    }
}
