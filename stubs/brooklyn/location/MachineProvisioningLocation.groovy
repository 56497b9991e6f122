// Stand-in for the management plane's MachineProvisioningLocation: only the members this project calls.
package brooklyn.location

/** A location that hands out machines. */
public interface MachineProvisioningLocation<T extends Location> extends Location {
    T obtain(Map flags)
    void release(T machine)
}
