/*
 * Keeps every sensor event it receives in a list that is safe to use across threads, and lets
 * tests assert that some recorded event matches a sensor test and a value test. The check can run
 * once or be retried until it passes. The overloads that take a plain sensor compare it by
 * equality and pass the work to the predicate forms. clear() drops the history so that a later
 * assertion sees only newer events.
 */
package monterey.brooklyn.policies;

import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.test.TestUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.Assert;

public class RecordingEventListener<T> implements SensorEventListener<T> {
    
    /**
     * A copy-on-write list, so events delivered on other threads can be appended while an
     * assertion iterates the list, without a ConcurrentModificationException.
     */
    private final List<SensorEvent<T>> events = new CopyOnWriteArrayList<SensorEvent<T>>();

    @Override
    public void onEvent(SensorEvent<T> event) {
        events.add(event);
    }
    
    public void clear() {
        events.clear();
    }
    
    public void assertHasEvent(Sensor<?> sensor, Predicate<? super T> eventPredicate) {
        assertHasEvent(Predicates.equalTo(sensor), eventPredicate);
    }

    public void assertHasEvent(Predicate<? super Sensor<?>> sensorPredicate, Predicate<? super T> eventPredicate) {
        for (SensorEvent<T> event : events) {
            if (sensorPredicate.apply(event.getSensor())) {
                if (eventPredicate.apply(event.getValue())) {
                    return;
                }
            }
        }
        // Reached only when no event matches both predicates, including when nothing has been
        // recorded yet.
        Assert.fail("No matching sensor "+sensorPredicate+" event found; events="+events);
    }
    
    public void assertHasEventEventually(Sensor<?> sensor, Predicate<? super T> eventPredicate) {
        assertHasEventEventually(Predicates.equalTo(sensor), eventPredicate);
    }

    public void assertHasEventEventually(final Predicate<? super Sensor<?>> sensorPredicate, final Predicate<? super T> eventPredicate) {
        // Retries the single check through TestUtils.executeUntilSucceeds with no explicit
        // timeout, so events that arrive later can still satisfy it.
        TestUtils.executeUntilSucceeds(new Runnable() {
            public void run() {
                assertHasEvent(sensorPredicate, eventPredicate);
            }});
    }
}
