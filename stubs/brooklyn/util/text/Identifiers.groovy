// Stand-in for the management plane's Identifiers: only the members this project calls.
package brooklyn.util.text

import brooklyn.util.IdGenerator

public class Identifiers {
    public static String makeRandomId(int length) {
        return IdGenerator.makeRandomId(length)
    }
}
