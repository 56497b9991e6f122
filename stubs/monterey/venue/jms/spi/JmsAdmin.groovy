// Stand-in for the messaging runtime's JmsAdmin: only the members this project calls.
package monterey.venue.jms.spi

import java.util.concurrent.CopyOnWriteArrayList

import javax.jms.Connection
import javax.jms.JMSException

import monterey.actor.ActorRef
import monterey.venue.management.BrokerId
import monterey.venue.management.VenueId

/**
 * Holds one started JMS connection per known broker. Messages are sent through the primary broker
 * (the first one added unless set); actors listen on every known broker.
 */
abstract class JmsAdmin {
    /** Property key for the ActorMigrationMode (enum or its name). */
    public static final String ACTOR_MIGRATION_MODE = "monterey.jms.actorMigrationMode"

    protected final Map<String, ?> properties
    private final List<BrokerId> brokerIds = new CopyOnWriteArrayList<BrokerId>()
    private final Map<BrokerId, Connection> connections = new LinkedHashMap<BrokerId, Connection>()
    private volatile BrokerId primaryBroker
    private volatile JmsNaming naming

    protected JmsAdmin(Map<String, ?> properties) {
        this.properties = (properties != null) ? properties : [:]
    }

    /** Opens and starts a connection to the broker. */
    protected abstract Connection connect(BrokerId brokerId) throws JMSException

    /** Removes what the broker holds for the actor (its queue); call once the actor's consumer is stopped. */
    abstract void closeActorComms(ActorRef actorRef) throws JMSException

    synchronized void start(VenueId venueId) throws JMSException {
        naming = new JmsNaming(venueId)
        for (BrokerId brokerId : brokerIds) getConnection(brokerId)
    }

    /** Null until start. */
    JmsNaming getNaming() {
        return naming
    }

    synchronized void addBroker(BrokerId brokerId) throws JMSException {
        if (!brokerIds.contains(brokerId)) brokerIds.add(brokerId)
        if (primaryBroker == null) primaryBroker = brokerId
        if (naming != null) getConnection(brokerId)
    }

    synchronized void setPrimaryBroker(BrokerId brokerId) throws JMSException {
        addBroker(brokerId)
        primaryBroker = brokerId
    }

    BrokerId getPrimaryBroker() {
        return primaryBroker
    }

    List<BrokerId> getBrokerIds() {
        return new ArrayList<BrokerId>(brokerIds)
    }

    synchronized Connection getConnection(BrokerId brokerId) throws JMSException {
        Connection result = connections.get(brokerId)
        if (result == null) {
            result = connect(brokerId)
            connections.put(brokerId, result)
        }
        return result
    }

    synchronized void close() throws JMSException {
        for (Connection connection : connections.values()) {
            connection.close()
        }
        connections.clear()
    }
}
