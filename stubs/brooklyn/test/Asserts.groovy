// Stand-in for the management plane's Asserts: only the members this project calls.
package brooklyn.test

public class Asserts {
    /** As TestUtils.executeUntilSucceeds. */
    public static void succeedsEventually(Map flags, Runnable check) {
        TestUtils.executeUntilSucceeds(flags, check)
    }
}
