/*
 * Defines the contract for a venue, an entity that hosts actors and can be started, stopped and
 * load-balanced as a container of Actor items. Its constants are the config keys that shape a
 * venue (id, actor factories, migration mode, metrics settings), the sensors it publishes (broker
 * URLs, lifecycle flags, message counts and rates), and a notification sensor that asks for a new
 * actor from an ActorSpec. Two effectors expose the metrics setters by method name, so management
 * tooling can call them on a running venue.
 */
package monterey.brooklyn;

import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Description;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.basic.NamedParameter;
import brooklyn.entity.java.UsesJavaMXBeans;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.event.basic.BasicNotificationSensor;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.management.ActorMigrationMode;

/**
 * An interface for Venues in Monterey, which are Brooklyn Entities.
 */
public interface Venue extends Entity, Startable, BalanceableContainer<Actor>, UsesJavaMXBeans {

  /**
   * Acts as both a config key and an attribute sensor, so the value supplied through the "venueId"
   * flag can also be read back as an attribute.
   */
  @SetFromFlag("venueId")
  public static final BasicAttributeSensorAndConfigKey<String> VENUE_ID = new BasicAttributeSensorAndConfigKey<String>(String.class, "monterey.venue.venueId", "The unique id of the venue");
  
  /**
   * The raw Class cast is needed because Map.class cannot be written as a Map<String,String> class
   * literal; the default is an empty insertion-ordered map.
   */
  @SetFromFlag("actorFactories")
  public static final BasicConfigKey<Map<String,String>> ACTOR_FACTORIES = new BasicConfigKey<Map<String,String>>(
      (Class)Map.class, "monterey.venue.actorFactories", "Actor factories to register", Maps.<String,String>newLinkedHashMap());

  /**
   * This is the same key object as the network-level one, so both resolve to the same config name.
   */
  @SetFromFlag("actorMigrationMode")
  public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = MontereyNetwork.ACTOR_MIGRATION_MODE;

  /**
   * Holds a single URL, where BROKER_URLS below holds a collection of them.
   */
  public static final BasicAttributeSensor<String> PRIMARY_BROKER_URL = new BasicAttributeSensor<String>(
          String.class, "monterey.venue.primaryBrokerUrl", "URL of the primary broker");
  
  /**
   * Uses the same raw Class cast as ACTOR_FACTORIES, for the same generic-literal reason.
   */
  public static final BasicAttributeSensor<Collection<String>> BROKER_URLS = new BasicAttributeSensor<Collection<String>>(
          (Class)Collection.class, "monterey.venue.brokerUrls", "List of JMS Broker URLs");
  
  /**
   * Set when termination has been scheduled, which comes before TERMINATED below.
   */
  public static final BasicAttributeSensor<Boolean> PLANNED_TERMINATING = new BasicAttributeSensor<Boolean>(
      Boolean.class, "monterey.venue.plannedTerminating", "Monterey Venue scheduled for termination");
  
  public static final BasicAttributeSensor<Boolean> TERMINATED = new BasicAttributeSensor<Boolean>(
          Boolean.class, "monterey.venue.terminated", "Monterey Venue terminated");

  public static final BasicAttributeSensor<Boolean> FAILED = new BasicAttributeSensor<Boolean>(
          Boolean.class, "monterey.venue.failed", "Monterey Venue failed");

  /** period between metric publications, in milliseconds */
  @SetFromFlag("metricsNotificationPeriod")
  public static final BasicAttributeSensorAndConfigKey<Integer> METRICS_NOTIFICATION_PERIOD = new BasicAttributeSensorAndConfigKey<Integer>(
          Integer.class, "monterey.venue.metricsNotificationPeriod", "Monterey Venue metric publication period", 500);

  /** whether to track message source counts for all actors in the venue */
  @SetFromFlag("actorMetricsMessageSourceCountingEnablement")
  public static final BasicAttributeSensorAndConfigKey<Boolean> ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = new BasicAttributeSensorAndConfigKey<Boolean>(
          Boolean.class, "monterey.venue.actorMetricsMessageSourceCountingEnablement", "Whether the venue tracks/counts which actors the inbound messages are from (e.g. for latency-minimization policies)", false);

  /**
   * The window length in milliseconds for the averaged-rate sensors below; it is also built into
   * their names, so changing it renames those sensors, e.g. the value 5000 gives the suffix
   * ".avg.5000".
   */
  public static final Integer MESSAGING_PER_SECOND_PERIOD = 5000;
  
  public static final BasicAttributeSensor<Integer> NUM_ACTORS = new BasicAttributeSensor<Integer>(
          Integer.class, "monterey.venue.numActors", "number of live actors in the venue");

  public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = new BasicAttributeSensor<Long>(
          Long.class, "monterey.venue.totalMessagesReceived", "Total number of messages that have been delivered to actors in this venue");

  public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_SENT = new BasicAttributeSensor<Long>(
          Long.class, "monterey.venue.totalMessagesSent", "Total number of messages that have been sent by actors in this venue");

  public static final BasicAttributeSensor<Long> QUEUE_LENGTH = new BasicAttributeSensor<Long>(
          Long.class, "monterey.venue.queueLength", "Total number of queued tasks for actors in this venue");

  public static final BasicAttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(
          Double.class, "monterey.venue.messagesReceivedPerSecond", "Rate of number of messages that have been delivered to actors in this venue");

  public static final BasicAttributeSensor<Double> MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(
          Double.class, "monterey.venue.messagesSentPerSecond", "Rate of number of messages that have been sent by actors in this venue");

  /**
   * The resulting sensor name is "monterey.actor.messagesReceivedPerSecond.avg.5000", with the
   * "monterey.actor" prefix rather than "monterey.venue".
   */
  public static final BasicAttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(
          Double.class, "monterey.actor.messagesReceivedPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD, "Average rate of messages that have been delivered to actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");

  public static final BasicAttributeSensor<Double> AVG_MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(
          Double.class, "monterey.actor.messagesSentPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD, "Average rate of messages that have been sent by this actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");
  
  /**
   * This is a notification sensor, not an attribute: each emission carries the ActorSpec for the
   * requested actor and holds no lasting value.
   */
  public static final BasicNotificationSensor<ActorSpec> REQUEST_ACTOR = new BasicNotificationSensor<ActorSpec>(ActorSpec.class,
      "monterey.event.requestNewActor", "Request new Actor creation");
  
  /**
   * Shares the key object from Attributes, so it refers to the same JMX service URL sensor as
   * other Brooklyn entities.
   */
  public static final BasicAttributeSensorAndConfigKey<String> JMX_SERVICE_URL = Attributes.JMX_SERVICE_URL;
  
  /**
   * MethodEffector finds the method on Venue by this string, so renaming
   * setMetricsNotificationPeriod without changing the string breaks the effector; the double cast
   * is needed because MethodEffector is used raw.
   */
  public static final Effector<Void> SET_METRICS_NOTIFICATION_PERIOD
      = (Effector<Void>)(Effector<?>)new MethodEffector(Venue.class, "setMetricsNotificationPeriod");

  /**
   * Bound by name in the same way, to setActorMetricsMessageSourceCountingEnablement.
   */
  public static final Effector<Void> SET_ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT
      = (Effector<Void>)(Effector<?>)new MethodEffector(Venue.class, "setActorMetricsMessageSourceCountingEnablement");

  public void setMontereyEntityRegistry(MontereyEntityRegistry registry);
  public String getVenueId();
  public VenueManager getVenueLockManager();
  /**
   * Narrows the BalanceableContainer result to a set of Actor entities.
   */
  public Set<Actor> getBalanceableItems();
  
  @Description("Sets the period between metric publications (<= 0 means disable notifications)")
  public void setMetricsNotificationPeriod(
          @NamedParameter("periodMillis")
          int period);

  @Description("Sets whether to track and count which actors are sending messages to actors in this venue (e.g. for use by a latency-minimization policy); "
          + "this can result in a lot of data when there are many actors.")
  public void setActorMetricsMessageSourceCountingEnablement(
          @NamedParameter("enabled")
          boolean enabled);
}
