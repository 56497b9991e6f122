// Stand-in for the management plane's LocalhostMachineProvisioningLocation: only the members this project calls.
package brooklyn.location.basic

import brooklyn.location.MachineProvisioningLocation

/** Hands out machines at this host's address (flag {@code address}), at most {@code count} at once when given. */
public class LocalhostMachineProvisioningLocation extends AbstractLocation implements MachineProvisioningLocation<SshMachineLocation>, Closeable {
    final String address
    final Integer count
    private final List<SshMachineLocation> inUse = []

    public LocalhostMachineProvisioningLocation(Map flags = [:]) {
        super(flags, null)
        address = flags?.address ?: "localhost"
        count = (Integer) flags?.count
    }

    public synchronized SshMachineLocation obtain(Map flags) {
        if (count != null && inUse.size() >= count) throw new IllegalStateException("No machine left in "+this)
        SshMachineLocation machine = new SshMachineLocation([name: address, address: address], this)
        inUse.add(machine)
        return machine
    }

    public synchronized void release(SshMachineLocation machine) {
        inUse.remove(machine)
    }

    public synchronized void close() {
        inUse.clear()
    }
}
