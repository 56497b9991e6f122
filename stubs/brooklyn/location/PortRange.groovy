// Stand-in for the management plane's PortRange: only the members this project calls.
package brooklyn.location

/** The ports that are acceptable, in order of preference. */
public interface PortRange extends Iterable<Integer> {
}
