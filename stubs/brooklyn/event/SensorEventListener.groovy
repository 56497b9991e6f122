// Stand-in for the management plane's SensorEventListener: only the members this project calls.
package brooklyn.event

/** Receives the events of a subscription. */
public interface SensorEventListener<T> {
    void onEvent(SensorEvent<T> event)
}
