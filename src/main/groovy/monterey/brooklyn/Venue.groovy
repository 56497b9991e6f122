/*
 * Declares the contract for a Brooklyn entity that can be started and stopped, made of
 * flag-settable configuration keys, attribute sensors for broker addresses, termination state and
 * message counts, and a notification sensor for actor-creation requests. Implementations publish
 * values on these sensors and expose the registry setter and accessors declared at the end.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.trait.Startable
import brooklyn.entity.basic.Attributes
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicConfigKey
import brooklyn.event.basic.BasicNotificationSensor
import brooklyn.event.basic.ConfiguredAttributeSensor
import brooklyn.util.flags.SetFromFlag

import monterey.actor.ActorSpec
import monterey.control.VenueManager

public interface Venue extends Entity, Startable {

	/**
	 * A configured attribute sensor, so the value given through the "venueId" flag is also
	 * readable as an attribute.
	 */
	@SetFromFlag("venueId")
	public static final ConfiguredAttributeSensor<String> VENUE_ID = new ConfiguredAttributeSensor<String>(String.class, "monterey.venue.venueId", "The unique id of the venue")

	/**
	 * Defaults to an empty map when no flag is given.
	 */
	@SetFromFlag("actorFactories") 
	public static final BasicConfigKey<Map<String, String>> ACTOR_FACTORIES = new BasicConfigKey(Map.class, "monterey.venue.actorFactories","Actor factories to register", [:])

	/**
	 * Shares the same key object as MontereyNetwork, so its name and default come from there.
	 */
	@SetFromFlag("actorMigrationMode") 
	public static final BasicConfigKey<Integer> ACTOR_MIGRATION_MODE = MontereyNetwork.ACTOR_MIGRATION_MODE
	
	public static final BasicAttributeSensor<String> PRIMARY_BROKER_URL = new BasicAttributeSensor(String.class, "monterey.venue.primaryBrokerUrl", "URL of the primary broker")
	public static final BasicAttributeSensor<Collection<String>> BROKER_URLS = new BasicAttributeSensor(Collection.class, "monterey.venue.brokerUrls", "List of JMS Broker URLs")
	/**
	 * Separate from TERMINATED below, so a planned shutdown can be flagged before termination is
	 * reported.
	 */
	public static final BasicAttributeSensor<Boolean> PLANNED_TERMINATING = new BasicAttributeSensor(Boolean.class, "monterey.venue.plannedTerminating", "Monterey Venue scheduled for termination")

	
	/**
	 * Sensors
	 */
	
	public static final BasicAttributeSensor<Boolean> TERMINATED = new BasicAttributeSensor(Boolean.class, "monterey.venue.terminated", "Monterey Venue terminated")
	public static final BasicAttributeSensor<Integer> NUM_ACTORS = new BasicAttributeSensor(Integer.class, "monterey.venue.numActors", "number of live actors in the venue")
	/**
	 * Long rather than Integer because these are running totals.
	 */
	public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = new BasicAttributeSensor(Long.class, "monterey.venue.totalMessagesReceived", "Total number of messages that have been delivered to actors in this venue")
	public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_SENT = new BasicAttributeSensor(Long.class, "monterey.venue.totalMessagesSent", "Total number of messages that have been sent by actors in this venue")

	/**
	 * A notification sensor emits one ActorSpec per event rather than holding a current value.
	 */
	public static final BasicNotificationSensor<ActorSpec> REQUEST_ACTOR = new BasicNotificationSensor(
        ActorSpec.class, "monterey.event.requestActor", "Request new Actor creation")

	/**
	 * Reuses the generic JMX key, so anything reading Attributes.JMX_SERVICE_URL finds this
	 * venue's value.
	 */
	public static final ConfiguredAttributeSensor<String> JMX_SERVICE_URL = Attributes.JMX_SERVICE_URL

	public void setMontereyEntityRegistry(MontereyEntityRegistry registry)
	
	public String getVenueId()

	public VenueManager getVenueLockManager()
}
