// Stand-in for the management plane's AttributeSensor: only the members this project calls.
package brooklyn.event

/** A sensor whose last value the entity keeps as an attribute. */
public interface AttributeSensor<T> extends Sensor<T> {
}
