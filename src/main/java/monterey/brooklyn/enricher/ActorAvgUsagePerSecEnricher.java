/*
 * Turns an actor's cumulative per-source message counts into per-second rates over a sliding time
 * window, and publishes a map from source Actor to rate on the target sensor. Each event appends
 * the count snapshot and its time to two parallel lists. getAverage then prunes stale entries and
 * takes the difference between the oldest and newest snapshots that remain. Sources are resolved
 * to Actor entities through the MontereyNetwork.
 */
package monterey.brooklyn.enricher;

import brooklyn.enricher.basic.AbstractTransformingEnricher;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActorAvgUsagePerSecEnricher extends AbstractTransformingEnricher<Map> {

    private static final Logger LOG = LoggerFactory.getLogger(ActorAvgUsagePerSecEnricher.class);

    private final MontereyNetwork montereyNetwork;
    private final long timePeriodMs;
    
    /**
     * Parallel with timestamps: element i of each list belongs to the same event, so any add or
     * remove must be applied to both.
     */
    private final LinkedList<Map<ActorRef,Long>> values = new LinkedList<Map<ActorRef,Long>>();
    private final LinkedList<Long> timestamps = new LinkedList<Long>();
    
    public ActorAvgUsagePerSecEnricher(MontereyNetwork montereyNetwork, Actor actor, AttributeSensor<Map> target, long timePeriodMs) {
        super(actor, Actor.MESSAGE_SOURCE_COUNTS, target);
        this.montereyNetwork = montereyNetwork;
        this.timePeriodMs = timePeriodMs;
    }
    
    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
    }
    
    @Override
    public void onEvent(SensorEvent<Map> event) {
        // Uses the event's own timestamp rather than the wall clock, so stored times match when
        // the counts were produced.
        onEvent(event, event.getTimestamp());
    }
    
    @SuppressWarnings("unchecked")
    public void onEvent(SensorEvent<Map> event, long eventTime) {
        values.addLast((Map<ActorRef,Long>) event.getValue());
        timestamps.addLast(eventTime);

        // Raw cast because target is typed AttributeSensor<Map> while the result is
        // Map<Actor,Double>; the average is recomputed and published on every event.
        entity.setAttribute((AttributeSensor) target, getAverage(eventTime));
    }
    
    public Map<Actor,Double> getAverage() {
        return getAverage(System.currentTimeMillis());
    }
    
    public Map<Actor,Double> getAverage(long now) {
        pruneValues(now);
        
        // A rate needs two snapshots; until the second event arrives, an empty map is published.
        if (values.size() < 2) return Collections.emptyMap();
        
        Map<ActorRef,Long> oldest = values.getFirst();
        Map<ActorRef,Long> newest = values.getLast();
        long newestTimestamp = timestamps.getLast();
        long oldestTimestamp = timestamps.getFirst();
        long interval = newestTimestamp - oldestTimestamp;
        Map<Actor,Double> result = Maps.newLinkedHashMap();
        
        // Only sources present in both snapshots whose count rose, and that the network resolves
        // to an Actor, appear; for example, a count going from 10 to 40 over 2000 ms gives 15.0
        // per second.
        for (ActorRef sourceRef : newest.keySet()) {
            Long v1 = oldest.get(sourceRef);
            Long v2 = newest.get(sourceRef);
            if (v1 != null && v2 != null) {
                long diff = v2 - v1;
                if (diff > 0) {
                    Actor actor = montereyNetwork.getActor(sourceRef);
                    if (actor != null) {
                        result.put(actor, ((double)diff / interval) * 1000d);
                    }
                }
            }
        }

        if (LOG.isTraceEnabled()) LOG.trace("Calculated avgUsagePerSec for actor {}, for timestamp {}, based on values at {} and {}: result={}",
                entity, now, oldestTimestamp, newestTimestamp, result);
        
        return result;
    }
    
    private void pruneValues(long now) {
        // Keeps at least two entries even when both are stale, so the oldest may lie outside the
        // window; with a 5000 ms window and now=12000, timestamps 6000, 8000 and 11000 lose 6000
        // only.
        while (timestamps.size() > 2 && timestamps.getFirst() < now - timePeriodMs) {
            timestamps.removeFirst();
            values.removeFirst();
        }
    }
}
