// Stand-in for the messaging runtime's LoggerFactory: only the members this project calls.
package monterey.logging

class LoggerFactory {
    Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz))
    }
}
