// Stand-in for the control plane's VenueManager: only the members this project calls.
package monterey.control

import monterey.venue.management.VenueInboundControl
import monterey.venue.management.VenueOutboundListener

/**
 * The control plane's view of one venue, supplied by the management plane. Transitions act on the
 * venue through getInboundControl and report the outcome through the setters; the venue's own
 * reports (actor status changes) arrive at getVenueOutboundListener.
 */
interface VenueManager {
    TransitionLock mutex()

    VenueInboundControl getInboundControl()

    VenueOutboundListener getVenueOutboundListener()

    /** True once added, until planned for termination, terminated or failed. */
    boolean isRunning()

    boolean isFailed()

    void setFailed(Exception cause)

    /** Called when the venue addition transition has completed. */
    void setRunning()

    /** Called when a shutdown transition starts moving the venue's actors away. */
    void setPlannedTerminating()

    boolean isTerminated()

    /** Called when the venue has been shut down. */
    void setTerminated()
}
