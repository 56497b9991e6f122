/*
 * In-memory venue whose stop() blocks until the given latch reaches zero, so a test can hold a
 * venue in mid-stop. If interrupted, it throws RuntimeException and skips the parent stop.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import monterey.brooklyn.inmemory.InmemoryVenueImpl;

class StopLatchVenue extends InmemoryVenueImpl {
    private final CountDownLatch venueStopLatch;
    
    public StopLatchVenue(Map properties, Entity parent, CountDownLatch venueStopLatch) {
        super(properties, parent);
        this.venueStopLatch = venueStopLatch;
    }
    
    @Override
    public void stop() {
        try {
            venueStopLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        super.stop();
    }
}
