package monterey.brooklyn.util

import javax.management.MBeanServerConnection
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

import org.testng.Assert
import org.testng.annotations.AfterMethod
import org.testng.annotations.Test

class JmxServiceTest {

    /**
     * Each test invocation replaces this with a fresh service, and tearDown shuts it down
     * afterwards.
     */
    private JmxService jmxService

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // alwaysRun makes teardown run even after a failed test, and the null check skips shutdown
        // when no service was created.
        if (jmxService != null) jmxService.shutdown()
    }

    @Test(invocationCount = 2)
    public void testEmbeddedMBeanServerConnectionIsResponsive() throws Exception {
        jmxService = new JmxService()
        
        runMBeanServerConnectionIsResponsive()
    }
    
    /**
     * This repeats creating, connecting to and shutting down the platform instance 100 times in
     * one JVM.
     */
    @Test(invocationCount = 100)
    public void testPlatformMBeanServerConnectionIsResponsive() throws Exception {
        jmxService = JmxService.newPlatformInstance()
        
        runMBeanServerConnectionIsResponsive()
    }
    
    private void runMBeanServerConnectionIsResponsive() throws Exception {
        String rawUrl = jmxService.getJmxServiceUrl()
        
        JMXServiceURL url = new JMXServiceURL(rawUrl)
        // An empty environment connects with no credentials or extra connector options.
        Map env = Collections.emptyMap()
        JMXConnector jmxc = JMXConnectorFactory.connect(url, env)
        MBeanServerConnection mbsc = jmxc.getMBeanServerConnection()
        
        // A positive count shows that a real request reached the server and came back.
        Assert.assertTrue(mbsc.getMBeanCount() > 0)
        jmxc.close()
    }
}
