/*
 * Lists the states a Monterey network can report; toString gives each state's readable name, so
 * NO_NETWORK prints as "No brokers or venues".
 */
package monterey.brooklyn;

public class MontereyNetworkStatus {

    public static enum NetworkStatus { 
        STOPPED("Stopped"), STARTING("Starting"), NO_NETWORK("No brokers or venues"), NO_BROKERS("No brokers"), NO_VENUES("No venues"), RUNNING("Running"), STOPPING("Stopping");
        private final String displayName;
        private NetworkStatus(String displayName) {
            this.displayName = displayName;
        }
        @Override
        public String toString() {
            return displayName;
        }
    }
}
