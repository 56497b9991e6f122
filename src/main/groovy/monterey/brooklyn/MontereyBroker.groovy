/*
 * Wraps a MessageBroker as a Brooklyn entity bound to one BrokerId, and gives it a manager for
 * that broker. The manager holds a TransitionLock and a terminated flag. Setting the registry adds
 * this entity to it under the broker id.
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.messaging.MessageBroker
import monterey.control.BrokerManager
import monterey.control.TransitionLock
import monterey.venue.management.BrokerId

class MontereyBroker extends AbstractEntity {

    MessageBroker broker
    final BrokerId brokerId
    private final BrooklynBrokerManager brokerLockManager
    private MontereyEntityRegistry montereyEntityRegistry

    public MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId, Entity owner) {
        super(flags, owner)
        this.broker = broker
        this.brokerId = brokerId
        // The manager is built once, with the same id as the entity, so the entity and its manager
        // always report one id.
        this.brokerLockManager = new BrooklynBrokerManager(brokerId)
    }

    public MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId) {
        this(flags, broker, brokerId, null)
    }
    
    public BrokerManager getBrokerLockManager() {
        return brokerLockManager
    }
    
    // Registers this broker under its id once the registry is set
    void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val
        montereyEntityRegistry.add(brokerId, this)
    }
    
    class BrooklynBrokerManager implements BrokerManager {
        final BrokerId brokerId
        private final TransitionLock mutex
        /**
         * Volatile, so a setTerminated call on one thread is seen by isTerminated readers on other
         * threads; it starts false and is never reset.
         */
        private volatile boolean terminated

        BrooklynBrokerManager(BrokerId brokerId) {
            this.brokerId = brokerId
            this.mutex = new TransitionLock(this)
        }

        TransitionLock mutex() { mutex }
        BrokerId getId() { brokerId }
        BrokerId getBrokerId() { brokerId }
        /**
         * Reports running whatever the terminated flag holds.
         */
        boolean isRunning() { true }
        boolean isTerminated() { terminated }
        void setTerminated() { terminated = true }
    }
}
