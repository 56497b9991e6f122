// Stand-in for the management plane's IdGenerator: only the members this project calls.
package brooklyn.util

import java.security.SecureRandom

public class IdGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private static final SecureRandom RANDOM = new SecureRandom()

    /** A random id of letters and digits, starting with a letter. */
    public static String makeRandomId(int length) {
        StringBuilder b = new StringBuilder()
        b.append(CHARS.charAt(RANDOM.nextInt(52)))
        while (b.length() < length) b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())))
        return b.toString()
    }
}
