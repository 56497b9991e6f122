/*
 * Wraps a Brooklyn message broker as an entity identified by a BrokerId and holds a broker manager
 * for the Monterey control plane. The constructor builds the manager, so it already exists when
 * setMontereyEntityRegistry registers this broker under its id.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.messaging.MessageBroker;

import java.util.Map;

import monterey.control.BrokerManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BrokerId;

class MontereyBroker extends AbstractEntity {

    MessageBroker broker;

    final BrokerId brokerId;

    private final BrooklynBrokerManager brokerLockManager;
    
    private MontereyEntityRegistry montereyEntityRegistry;
    
    /**
     * Termination is a volatile one-way flag, and the TransitionLock is created with this manager
     * as its owner.
     */
    class BrooklynBrokerManager implements BrokerManager {
        private final BrokerId brokerId;
        private final TransitionLock mutex;
        private volatile boolean terminated;
        
        BrooklynBrokerManager(BrokerId brokerId) {
            this.brokerId = brokerId;
            mutex = new TransitionLock(this);
        }
        public TransitionLock mutex() {
            return mutex;
        }
        @Override
        public BrokerId getId() {
            return brokerId;
        }
        public BrokerId getBrokerId() {
            return brokerId;
        }
        public boolean isRunning() {
            // Returns true whatever the broker or termination state.
            return true;
        }
        public boolean isTerminated() {
            return terminated;
        }
        public void setTerminated() {
            terminated = true;
        }
        @Override
        public String toString() {
            return "BrokerManager("+brokerId+")";
        }
    }

    MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId) {
        this(flags, broker, brokerId, null);
    }
    
    MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId, Entity owner) {
        super(flags, owner);
        this.broker = broker;
        this.brokerId = brokerId;
        this.brokerLockManager = new BrooklynBrokerManager(brokerId);
    }
    
    public BrokerManager getBrokerLockManager() {
        return brokerLockManager;
    }
    
    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val;
        // Registers at once, so a null registry throws here and a second call re-adds the broker
        // under the same id.
        montereyEntityRegistry.add(brokerId, this);
    }
}
