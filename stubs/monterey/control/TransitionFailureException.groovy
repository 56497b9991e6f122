// Stand-in for the control plane's TransitionFailureException: only the members this project calls.
package monterey.control

/** A transition could not complete (unknown id, unreachable venue, actor failed or timed out...). */
class TransitionFailureException extends Exception {
    TransitionFailureException(String message) {
        super(message)
    }

    TransitionFailureException(String message, Throwable cause) {
        super(message, cause)
    }
}
