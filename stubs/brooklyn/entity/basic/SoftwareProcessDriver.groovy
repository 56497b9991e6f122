// Stand-in for the management plane's SoftwareProcessDriver: only the members this project calls.
package brooklyn.entity.basic

/** What a SoftwareProcess uses to start and stop its process on a machine. */
public interface SoftwareProcessDriver {
    void start()
    void stop()
}
