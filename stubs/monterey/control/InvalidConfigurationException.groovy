// Stand-in for the control plane's InvalidConfigurationException: only the members this project calls.
package monterey.control

/** The reconfiguration policy has no venue or broker to offer. */
class InvalidConfigurationException extends Exception {
    InvalidConfigurationException(String message) {
        super(message)
    }
}
