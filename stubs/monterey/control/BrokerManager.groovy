// Stand-in for the control plane's BrokerManager: only the members this project calls.
package monterey.control

import monterey.venue.management.BrokerId

/** The control plane's view of one broker, supplied by the management plane. */
interface BrokerManager {
    BrokerId getId()

    TransitionLock mutex()

    boolean isRunning()

    void setTerminated()
}
