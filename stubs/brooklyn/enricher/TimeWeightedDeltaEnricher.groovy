// Stand-in for the management plane's TimeWeightedDeltaEnricher: only the members this project calls.
package brooklyn.enricher

import brooklyn.enricher.basic.AbstractTransformingEnricher
import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent

/** Publishes the change of the source's value between two events, per unitMillis of time between them. */
public class TimeWeightedDeltaEnricher<T extends Number> extends AbstractTransformingEnricher<T> {
    private final int unitMillis
    private Number lastValue
    private long lastTime

    public TimeWeightedDeltaEnricher(Entity producer, Sensor<T> source, Sensor<Double> target, int unitMillis) {
        super(producer, source, target)
        this.unitMillis = unitMillis
    }

    public static <T extends Number> TimeWeightedDeltaEnricher<T> getPerSecondDeltaEnricher(Entity producer, Sensor<T> source, Sensor<Double> target) {
        return new TimeWeightedDeltaEnricher<T>(producer, source, target, 1000)
    }

    public synchronized void onEvent(SensorEvent<T> event) {
        Number current = event.value
        if (current == null) return
        if (lastValue != null && event.timestamp > lastTime) {
            double delta = current.doubleValue() - lastValue.doubleValue()
            entity.setAttribute((AttributeSensor) target, delta * unitMillis / (event.timestamp - lastTime))
        }
        lastValue = current
        lastTime = event.timestamp
    }
}
