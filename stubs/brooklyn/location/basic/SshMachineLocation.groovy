// Stand-in for the management plane's SshMachineLocation: only the members this project calls.
package brooklyn.location.basic

import brooklyn.location.Location
import brooklyn.location.PortRange

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A machine at an address. This stand-in reaches no machine over SSH: it hands out ports that are
 * free on this host, and copying a file to it is only logged.
 */
public class SshMachineLocation extends AbstractLocation {
    private static final Logger LOG = LoggerFactory.getLogger(SshMachineLocation.class)

    final InetAddress address
    private final Set<Integer> portsInUse = [] as Set

    public SshMachineLocation(Map flags = [:], Location parent = null) {
        super(flags, parent)
        Object a = flags?.address ?: "localhost"
        address = a instanceof InetAddress ? (InetAddress) a : InetAddress.getByName(a.toString())
    }

    public int obtainPort(Integer port) {
        return obtainPort(port != null ? PortRanges.fromInteger(port) : PortRanges.fromString("1024+"))
    }

    /** The first port of the range that this machine has not handed out and that is free to bind; -1 if none. */
    public synchronized int obtainPort(PortRange range) {
        for (Integer p : range) {
            if (portsInUse.contains(p)) continue
            try {
                new ServerSocket(p).close()
                portsInUse.add(p)
                return p
            } catch (IOException e) {
                // in use; try the next
            }
        }
        return -1
    }

    public void copyTo(File src, String destination) {
        LOG.info("Not copying {} to {}:{} (stand-in)", src, address, destination)
    }
}
