/*
 * Combines three of an actor's sensors (queue length, relative processing time and received
 * messages per second) into one workload figure, which it writes to the target sensor. setEntity
 * subscribes a single shared listener to all three sensors and seeds the cached values from the
 * current attributes. Each event then updates the matching cache and recomputes the workload.
 */
package monterey.brooklyn.enricher;

import brooklyn.enricher.basic.AbstractEnricher;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.util.GroovyJavaMethods;

import monterey.brooklyn.Actor;

class ActorWorkloadEnricher extends AbstractEnricher {

  protected AttributeSensor<Double> target; //Sensor<Double> where this node stores its own workload
  /**
   * Latest values of the three input sensors, updated by the listener and read by recalculate.
   */
  long queueLength = 0L;
  double relativeProcessingTime = 0.0d;
  double messagesReceivedPerSec = 0.0d;
  
  SensorEventListener<Object> eventListener = new SensorEventListener<Object>() {
      public void onEvent(SensorEvent<Object> event) {
          // Checked only when assertions are enabled.
          assert ActorWorkloadEnricher.this.entity.equals(event.getSource());
          Sensor sensor = event.getSensor();
          Object value = event.getValue();
          if (sensor.equals(Actor.QUEUE_LENGTH)) {
              queueLength = (Long) value;
          } else if (sensor.equals(Actor.RELATIVE_PROCESSING_TIME)) {
              relativeProcessingTime = (Double) value;
          } else if (sensor.equals(Actor.MESSAGES_RECEIVED_PER_SECOND)) {
              messagesReceivedPerSec = (Double) value;
          } else {
              // Any other sensor is rejected, so this listener must be subscribed only to the
              // three sensors above.
              throw new IllegalArgumentException("Unexpected event type "+sensor+": "+event);
          }
          recalculate();
      }};
  
  public ActorWorkloadEnricher(AttributeSensor<Double> target) {
      this.target = target;
  }

  @Override
  public void setEntity(EntityLocal entity) {
      super.setEntity(entity);
      subscribe(entity, Actor.QUEUE_LENGTH, eventListener);
      subscribe(entity, Actor.RELATIVE_PROCESSING_TIME, eventListener);
      subscribe(entity, Actor.MESSAGES_RECEIVED_PER_SECOND, eventListener);
      // elvis replaces a null attribute with zero, so the first recalculate has numbers even
      // before any event arrives.
      queueLength = (Long) GroovyJavaMethods.elvis(entity.getAttribute(Actor.QUEUE_LENGTH), 0L);
      relativeProcessingTime = (Double) GroovyJavaMethods.elvis(entity.getAttribute(Actor.RELATIVE_PROCESSING_TIME), 0.0d);
      messagesReceivedPerSec = (Double) GroovyJavaMethods.elvis(entity.getAttribute(Actor.MESSAGES_RECEIVED_PER_SECOND), 0.0d);
  }
  
  void recalculate() {
      // workload is the processing time of incoming messages, plus a share of the queued backlog
      // that grows with the queue length (capped once the queue reaches 1000)
      double timePerMsgSecs = (messagesReceivedPerSec > 0) ? relativeProcessingTime / messagesReceivedPerSec : 0d;
      // timePerMsgSecs is processing time per message, e.g. 0.5 / 100 msg/s = 0.005 s; with no
      // incoming messages it is 0, which makes the whole workload 0.
      double newVal = 0;
      if (queueLength > 0) {
          // Worked example: queue 500, 100 msg/s, 0.005 s per message gives 0.5 + 500 × 0.005 ×
          // min(1, 0.5²) = 0.5 + 0.625 = 1.125.
          newVal = (messagesReceivedPerSec * timePerMsgSecs) +  (queueLength * timePerMsgSecs * 
                          Math.min(1, Math.pow((queueLength / 1000d),2)) );        
      } else {
          newVal = (messagesReceivedPerSec * timePerMsgSecs);
      }
      // The value is published on every input event, even when it has not changed.
      entity.setAttribute(target, newVal);
  }
}
