/*
 * The in-memory venue under the name that subclasses extend (StopLatchVenue); all its behaviour is
 * in InmemoryVenue.
 */
package monterey.brooklyn.inmemory

import brooklyn.entity.Entity

class InmemoryVenueImpl extends InmemoryVenue {
    public InmemoryVenueImpl(Map properties=[:], Entity owner=null) {
        super(properties, owner)
    }
}
