// Stand-in for the management plane's PortRanges: only the members this project calls.
package brooklyn.location.basic

import brooklyn.location.PortRange

public class PortRanges {
    /** Exactly the given port. */
    public static PortRange fromInteger(int port) {
        return new Range(port, port)
    }

    /** "n" for port n, "n+" for n and every port above it, "n-m" for n to m. */
    public static PortRange fromString(String s) {
        String t = s.trim()
        if (t.endsWith("+")) return new Range(Integer.parseInt(t[0..-2]), 65535)
        if (t.contains("-")) return new Range(Integer.parseInt(t.split("-")[0]), Integer.parseInt(t.split("-")[1]))
        return fromInteger(Integer.parseInt(t))
    }

    static class Range implements PortRange {
        final int low
        final int high

        Range(int low, int high) {
            this.low = Math.max(low, 1)
            this.high = high
        }

        Iterator<Integer> iterator() {
            return (low..high).iterator()
        }

        @Override
        boolean equals(Object o) {
            return o instanceof Range && low == ((Range) o).low && high == ((Range) o).high
        }

        @Override
        int hashCode() {
            return low * 31 + high
        }

        @Override
        String toString() {
            return low == high ? ""+low : low+"-"+high
        }
    }
}
