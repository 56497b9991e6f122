// Stand-in for the messaging runtime's Logger: only the members this project calls.
package monterey.logging

/** Thin wrapper over an slf4j logger; a trailing Throwable argument is logged as the exception. */
class Logger {
    private final org.slf4j.Logger delegate

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate
    }

    void debug(String msg, Object... args) { delegate.debug(msg, args) }

    void info(String msg, Object... args) { delegate.info(msg, args) }

    void warn(String msg, Object... args) { delegate.warn(msg, args) }
}
