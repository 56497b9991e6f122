/*
 * Integration tests that start a Monterey network, call the fixture's rebind(), and check that the
 * rebound network still works. assertEntities compares each location's broker and venue clusters,
 * their member counts and states, and the set of actor refs against what the test expects. The two
 * tests with a running venue then replace that venue through its cluster. They check that the
 * actor now reports the replacement's venue id and still answers a message. The fields venueEntity
 * and brokerEntity are set by each test, and checkCanGrowAndShrinkVenueCluster reassigns
 * venueEntity. prodder is created on first use, reused for every message check in a test, and
 * closed in tearDown.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.basic.SoftwareProcess;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.location.Location;
import brooklyn.test.TestUtils;
import brooklyn.util.MutableMap;
import brooklyn.util.text.Identifiers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import example.qa.controllable.Commands;
import example.qa.controllable.ControllableActor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.util.ActorProdder;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class RebindKarafTest extends RebindableKarafFixture {

    // TODO Want to test rebinding after have "killed -9" the datagrid
    
    // TODO Test with ActiveMQ, ensuring its URL doesn't get mangled; need mon:appx-mq-features-karaf feature
    
    // TODO Test mangled user.name (i.e. to include "/" in it)
    
    private static final int TIMEOUT_MS = 10*1000;

    /**
     * Set by a test to the first broker; checkCanGrowAndShrinkBrokerCluster swaps it for the
     * replacement member.
     */
    private MessageBroker brokerEntity;
    /**
     * Set by a test to the first venue; checkCanGrowAndShrinkVenueCluster swaps it for the
     * replacement, so a later call replaces the current member rather than one already removed.
     */
    private Venue venueEntity;
    private ActorProdder prodder;

    @Override
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // The prodder is created lazily, so it may never exist; close it before the fixture tears
        // the network down, and drop it so the next test makes its own.
        if (prodder != null) prodder.close();
        prodder = null;
        super.tearDown();
    }
    
    /**
     * Creating the prodder on demand lets tests that never send a message skip it; after the first
     * call the same instance is returned, including inside the retried assertion in
     * checkCanUseActor.
     */
    private ActorProdder getProdder() {
        if (prodder == null) {
            prodder = newProdder();
        }
        return prodder;
    }
    
    @Test(groups="WIP")
    public void testRebindWhenEmpty() throws Exception {
        startMonterey(MutableMap.of("initialNumVenuesPerLocation", 0, "initialNumBrokersPerLocation", 0));
        rebind();
        // Even with zero members, one broker cluster and one venue cluster must exist for loc,
        // because assertEntities checks cluster counts against the number of map keys (here 1).
        assertEntities(ImmutableMap.of(loc, new ExpectedEntities(0, 0)), ImmutableSet.<ActorRef>of(), true);
    }
    

    @Test(groups="WIP")
    public void testRebindWhenActorTypesDefined() throws Exception {
        // Same empty network as above, but also passing a broker class, a list of bundle strings
        // and a list of actor type names to the fixture.
        startMonterey(MutableMap.of("initialNumVenuesPerLocation", 0, "initialNumBrokersPerLocation", 0), 
                ActiveMQBroker.class, 
                ImmutableList.of("wrap:mvn:monterey/monterey-actors/4.0.0-M4"), 
                ImmutableList.of("my.actor.type"));
        rebind();
        assertEntities(ImmutableMap.of(loc, new ExpectedEntities(0, 0)), ImmutableSet.<ActorRef>of(), true);
    }
    
    @Test(groups={"WIP", "Integration"})
    public void testRebindWhenNoActors() throws Exception {
        startMonterey();
        rebind();
        assertEntities(ImmutableMap.of(loc, new ExpectedEntities(1, 1)), ImmutableSet.<ActorRef>of(), true);
        
        // Now, get the first venue and broker entity. Check we can kill them, and then look up the cluster to know what 
        // happened to them!
        venueEntity = Iterables.get(montereyNetwork.getVenues(), 0);
        brokerEntity = Iterables.get(montereyNetwork.getBrokers(), 0);
        
        // Here the actor is made after rebind, so this checks that the rebound network can create
        // and reach new actors.
        ActorRef actorRef = checkCanCreateAndUseActor();
        
        // With one venue, replacing it leaves the actor's new venue as the only candidate; the
        // assertion expects the actor to report that replacement's venue id.
        String newVenueId = checkCanGrowAndShrinkVenueCluster();
        Assert.assertEquals(montereyNetwork.getActor(actorRef).getVenueId(), newVenueId);
        checkCanUseActor(actorRef);
        
        // TODO Also kill broker (if possible, i.e. there are multiple), then check that messages are still flowing
    }

    @Test(groups={"WIP", "Integration"})
    public void testRebindWhenActorsExists() throws Exception {
        startMonterey();
        // Unlike testRebindWhenNoActors, the actor exists before rebind, so assertEntities must
        // find exactly its ref afterwards.
        ActorRef actorRef = checkCanCreateAndUseActor();
        rebind();
        assertEntities(ImmutableMap.of(loc, new ExpectedEntities(1, 1)), ImmutableSet.of(actorRef), true);
        
        // Now, get the first venue and broker entity. Check we can kill them, and then look up the cluster to know what 
        // happened to them!
        venueEntity = Iterables.get(montereyNetwork.getVenues(), 0);
        brokerEntity = Iterables.get(montereyNetwork.getBrokers(), 0);
        checkCanUseActor(actorRef);

        String newVenueId = checkCanGrowAndShrinkVenueCluster();
        Assert.assertEquals(montereyNetwork.getActor(actorRef).getVenueId(), newVenueId);
        checkCanUseActor(actorRef);
        
        // TODO Also kill broker (if possible, i.e. there are multiple), then check that messages are still flowing
    }

    private String checkCanGrowAndShrinkVenueCluster() {
        DynamicCluster venueCluster = Iterables.get(montereyNetwork.getVenueClusters(), 0);
        // replaceMember returns the id of the member that replaced the old one; the entity is
        // looked up by that id to refresh the field.
        String venueEntityId = venueCluster.replaceMember(venueEntity.getId());
        venueEntity = (Venue) managementContext.getEntity(venueEntityId);

        return venueEntity.getVenueId();
    }

    private String checkCanGrowAndShrinkBrokerCluster() {
        DynamicCluster brokerCluster = Iterables.get(montereyNetwork.getBrokerClusters(), 0);
        String brokerEntityId = brokerCluster.replaceMember(brokerEntity.getId());
        brokerEntity = (MessageBroker) managementContext.getEntity(brokerEntityId);

        // The replacement broker's URL is returned so a caller can compare it with the old
        // broker's.
        return brokerEntity.getAttribute(MessageBroker.BROKER_URL);
    }

    private ActorRef checkCanCreateAndUseActor() {
        ActorRef actorRef = createControllableActor();
        checkCanUseActor(actorRef);
        return actorRef;
    }

    private void checkCanUseActor(ActorRef actorRef) {
        // A fresh random eight-character payload means a match on getLastMessage proves this send
        // arrived, not an earlier one.
        final String msg = Identifiers.makeRandomId(8);
        ActorProdder prodder = getProdder();
        // The command carries the prodder's own ref; the check below only passes if the actor
        // sends msg back to that ref.
        prodder.sendTo(actorRef, new Commands.SendCommand(prodder.getSelf(), msg));
        // Delivery is asynchronous, so the assertion is retried until it passes or TIMEOUT_MS (10
        // s) runs out.
        TestUtils.executeUntilSucceeds(MutableMap.of("timeout", TIMEOUT_MS), new Runnable() {
            @Override
            public void run() {
                Assert.assertEquals(getProdder().getLastMessage(), msg);
            }});
    }
    
    private ActorRef createControllableActor() {
        return createControllableActor(Maps.newLinkedHashMap());
    }
    
    private ActorRef createControllableActor(Map config) {
        // A random four-character suffix keeps the name of each actor made in one test different.
        ActorSpec actorSpec = new ActorSpec(ControllableActor.class.getName(), "actor-"+Identifiers.makeRandomId(4), config);
        return montereyNetwork.createActor(actorSpec);
    }
    
    private ActorRef createControllableActor(String venueId) {
        return createControllableActor(venueId, Maps.newLinkedHashMap());
    }
    
    /**
     * Same as the overload above, but the actor is placed in the given venue through
     * createActorInVenue.
     */
    private ActorRef createControllableActor(String venueId, Map config) {
        ActorSpec actorSpec = new ActorSpec(ControllableActor.class.getName(), "actor-"+Identifiers.makeRandomId(4), config);
        return montereyNetwork.createActorInVenue(actorSpec, venueId);
    }

    private void assertEntities(Map<? extends Location, ExpectedEntities> expectedLocs, Set<ActorRef> expectedActors, boolean expectedUp) {
        Collection<DynamicCluster> brokerClusters = montereyNetwork.getBrokerClusters();
        Collection<DynamicCluster> venueClusters = montereyNetwork.getVenueClusters();
        Collection<Entity> actors = montereyNetwork.getActors().getMembers();
        
        // The count checks are needed because toLocationSets collapses duplicates: two clusters in
        // the same location would give one {loc} entry and still match the set comparison below.
        Assert.assertEquals(brokerClusters.size(), expectedLocs.size());
        Assert.assertEquals(venueClusters.size(), expectedLocs.size());
        // Comparing sets of location sets ignores cluster order; for {loc: (1,1)} both sides
        // become {{loc}}.
        Assert.assertEquals(toLocationSets(brokerClusters), toSingletonSets(expectedLocs.keySet()));
        Assert.assertEquals(toLocationSets(venueClusters), toSingletonSets(expectedLocs.keySet()));
        
        for (DynamicCluster brokerCluster : brokerClusters) {
            Location loc = Iterables.get(brokerCluster.getLocations(), 0);
            // The set checks above ensure each cluster's only location is a key of expectedLocs,
            // so expected is not null here.
            ExpectedEntities expected = expectedLocs.get(loc);
            
            Assert.assertEquals(brokerCluster.getMembers().size(), expected.numBrokers);
            // When expectedUp is false, only member counts are checked, not the service state.
            if (expectedUp) {
                for (Entity broker : brokerCluster.getMembers()) {
                    Assert.assertEquals(broker.getAttribute(SoftwareProcess.SERVICE_UP), Boolean.TRUE);
                    Assert.assertEquals(broker.getAttribute(SoftwareProcess.SERVICE_STATE), Lifecycle.RUNNING);
                }
            }
        }
        for (DynamicCluster venueCluster : venueClusters) {
            Location loc = Iterables.get(venueCluster.getLocations(), 0);
            ExpectedEntities expected = expectedLocs.get(loc);
            
            Assert.assertEquals(venueCluster.getMembers().size(), expected.numVenues);
            
            if (expectedUp) {
                for (Entity venue : venueCluster.getMembers()) {
                    Assert.assertEquals(venue.getAttribute(Venue.SERVICE_UP), Boolean.TRUE);
                    Assert.assertEquals(venue.getAttribute(Venue.SERVICE_STATE), Lifecycle.RUNNING);
                }
            }
        }
        
        // Like the cluster counts, this size check catches duplicate refs that toActorRefs would
        // merge into one set entry.
        Assert.assertEquals(actors.size(), expectedActors.size());
        Assert.assertEquals(toActorRefs(actors), expectedActors);
    }

    private Set<ActorRef> toActorRefs(Iterable<? extends Entity> actors) {
        Set<ActorRef> result = Sets.newLinkedHashSet();
        for (Entity actor : actors) {
            // The cast requires every member of the actors group to be an Actor.
            result.add(((Actor)actor).getActorRef());
        }
        return result;
    }

    private Set<Set<Location>> toLocationSets(Iterable<? extends Entity> entities) {
        Set<Set<Location>> result = Sets.newLinkedHashSet();
        for (Entity entity : entities) {
            result.add(Sets.newLinkedHashSet(entity.getLocations()));
        }
        return result;
    }
    
    /**
     * Wraps each value in a one-element set, so that expected keys have the same shape as the
     * output of toLocationSets.
     */
    private <T> Set<Set<T>> toSingletonSets(Iterable<T> vals) {
        Set<Set<T>> result = Sets.newLinkedHashSet();
        for (T val : vals) {
            result.add(ImmutableSet.of(val));
        }
        return result;
    }
    
    /**
     * Expected member counts per location; the constructor takes venues first, then brokers.
     */
    private static class ExpectedEntities {
        final int numVenues;
        final int numBrokers;
        ExpectedEntities(int numVenues, int numBrokers) {
            this.numVenues = numVenues;
            this.numBrokers = numBrokers;
        }
    }
}
