/*
 * The start: runs a Monterey network in memory, as a Brooklyn application would. It starts one
 * broker and one venue in each of the localhost locations london and tokyo, with two
 * ControllableActors (names from the command line, or "alice" and "bob"), then shows the network
 * at work: a message from one actor to the other, an actor created through the network, an actor
 * moved to another venue, and a refused request for a venue that does not exist. Then it stops.
 */
package monterey.brooklyn.example

import brooklyn.entity.messaging.MessageBroker
import brooklyn.test.TestUtils

import example.qa.controllable.Commands

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.brooklyn.Actor
import monterey.brooklyn.MontereyNetwork
import monterey.brooklyn.Venue
import monterey.brooklyn.inmemory.InmemoryFixture
import monterey.brooklyn.util.ActorProdder
import monterey.control.TransitionFailureException
import monterey.venue.jms.spi.JmsAdmin

public class InmemoryExample {
    static final String ACTOR_TYPE = "example.qa.controllable.ControllableActor"

    public static void main(String[] args) {
        String first = args.length > 0 ? args[0] : "alice"
        String second = args.length > 1 ? args[1] : "bob"

        InmemoryFixture fixture = new InmemoryFixture()
        fixture.setup()
        fixture.createMonterey {
            actors(defaultStrategy: "pojo") {
                type(ACTOR_TYPE)
                start(type: ACTOR_TYPE, first)
                start(type: ACTOR_TYPE, second)
            }
        }
        MontereyNetwork network = fixture.montereyNetwork
        fixture.app.start([fixture.loc, fixture.loc2])

        println "Network status: " + network.getAttribute(MontereyNetwork.NETWORK_STATUS)
        network.brokers.each { println "Broker ${it.getAttribute(MessageBroker.BROKER_URL)}" }
        network.venues.each { Venue v -> println "Venue ${v.venueId} in ${v.locations*.name}" }
        printActors(network)

        Actor a = actorNamed(network, first), b = actorNamed(network, second)
        // The prodder listens on every broker, as a venue does, so the reply arrives whichever broker is primary.
        JmsAdmin admin = fixture.embeddedBrokerFactory.newEmptyJmsAdmin()
        fixture.embeddedBrokerFactory.brokers.keySet().each { admin.addBroker(it) }
        ActorProdder prodder = new ActorProdder(admin, "prodder")
        prodder.sendTo(b.actorRef, new Commands.ForwardToActorCommand(prodder.self))
        prodder.sendTo(a.actorRef, new Commands.SendCommand(b.actorRef, "hello from ${first}".toString()))
        TestUtils.executeUntilSucceeds(timeout: InmemoryFixture.TIMEOUT_MS) { assert prodder.lastMessage != null }
        println "Arrived (sent by ${first}, forwarded by ${second}): " + prodder.lastMessage

        ActorRef carol = network.createActor(new ActorSpec(ACTOR_TYPE, "carol"))
        println "Created actor carol: ${carol} in venue ${network.getActor(carol).venueId}"

        Venue other = network.venues.find { it.venueId != a.venueId }
        a.move(other)
        println "Moved ${first} to venue ${a.venueId} in ${other.locations*.name}"

        try {
            network.createActorInVenue(new ActorSpec(ACTOR_TYPE, "nowhere"), "no-such-venue")
        } catch (TransitionFailureException e) {
            println "Refused: " + e.message
        }

        prodder.close()
        fixture.shutdown()
        println "Network status: " + network.getAttribute(MontereyNetwork.NETWORK_STATUS)
        System.exit(0)
    }

    static Actor actorNamed(MontereyNetwork network, String name) {
        return (Actor) network.actors.members.find { it.displayName == name }
    }

    static void printActors(MontereyNetwork network) {
        network.actors.members.each { Actor actor -> println "Actor ${actor.displayName} (${actor.actorRef}) in venue ${actor.venueId}" }
    }
}
