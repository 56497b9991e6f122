// Stand-in for the management plane's RollingTimeWindowMeanEnricher: only the members this project calls.
package brooklyn.enricher

import brooklyn.enricher.basic.AbstractTransformingEnricher
import brooklyn.entity.Entity
import brooklyn.event.AttributeSensor
import brooklyn.event.Sensor
import brooklyn.event.SensorEvent

/**
 * Publishes the time-weighted mean of the source's values over the last timePeriod milliseconds:
 * each value counts for as long as it held, up to the newest event.
 */
public class RollingTimeWindowMeanEnricher<T extends Number> extends AbstractTransformingEnricher<T> {
    private final long timePeriod
    private final LinkedList<Double> values = new LinkedList<Double>()
    private final LinkedList<Long> timestamps = new LinkedList<Long>()

    public RollingTimeWindowMeanEnricher(Entity producer, Sensor<T> source, Sensor<Double> target, long timePeriod) {
        super(producer, source, target)
        this.timePeriod = timePeriod
    }

    public synchronized void onEvent(SensorEvent<T> event) {
        if (event.value == null) return
        values.add(event.value.doubleValue())
        timestamps.add(event.timestamp)
        entity.setAttribute((AttributeSensor) target, getAverage(event.timestamp))
    }

    public synchronized Double getAverage(long now) {
        long start = now - timePeriod
        while (timestamps.size() > 1 && timestamps.get(1) <= start) {
            timestamps.removeFirst()
            values.removeFirst()
        }
        if (values.isEmpty()) return null
        double weighted = 0
        long total = 0
        for (int i = 0; i < values.size(); i++) {
            long from = Math.max(timestamps.get(i), start)
            long to = i + 1 < values.size() ? timestamps.get(i + 1) : now
            weighted += values.get(i) * (to - from)
            total += to - from
        }
        return total > 0 ? weighted / total : values.last
    }
}
