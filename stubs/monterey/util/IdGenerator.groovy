// Stand-in for the messaging runtime's IdGenerator: only the members this project calls.
package monterey.util

import java.util.concurrent.ThreadLocalRandom

class IdGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** A random id of the given length; the first character is a letter. */
    static String makeRandomId(int length) {
        StringBuilder result = new StringBuilder()
        for (int i = 0; i < length; i++) {
            int range = (i == 0) ? 52 : CHARS.length()
            result.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(range)))
        }
        return result.toString()
    }
}
