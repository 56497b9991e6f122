// Stand-in for the QA actor's command messages: only the members this project calls.
package example.qa.controllable

import monterey.actor.ActorRef
import monterey.actor.ActorSpec

/**
 * Messages a ControllableActor carries out when it receives them. Any other payload is an ordinary
 * message (forwarded when the actor has been told to forward).
 */
class Commands {

    /** Sends each message, in order, to the target. */
    static class SendCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final ActorRef target
        final List<Serializable> messages

        SendCommand(ActorRef target, Serializable... messages) {
            this.target = target
            this.messages = new ArrayList<Serializable>(Arrays.asList(messages))
        }

        String toString() { "SendCommand(to=$target, $messages)" }
    }

    /** From now on, ordinary messages the actor receives (direct or published) go on to the target. */
    static class ForwardToActorCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final ActorRef target

        ForwardToActorCommand(ActorRef target) {
            this.target = target
        }

        String toString() { "ForwardToActorCommand(to=$target)" }
    }

    /** Asks the network for a new actor made from the spec. */
    static class NewActorCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final ActorSpec spec

        NewActorCommand(ActorSpec spec) {
            this.spec = spec
        }

        String toString() { "NewActorCommand($spec)" }
    }

    /** Publishes the payload on the topic. */
    static class PublishCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final String topic
        final Serializable payload

        PublishCommand(String topic, Serializable payload) {
            this.topic = topic
            this.payload = payload
        }

        String toString() { "PublishCommand($topic, $payload)" }
    }

    /** Subscribes the actor to the topic. */
    static class SubscribeCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final String topic

        SubscribeCommand(String topic) {
            this.topic = topic
        }

        String toString() { "SubscribeCommand($topic)" }
    }

    /** Keeps the actor busy (on its own thread) for the given time. */
    static class SleepCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final long millis

        SleepCommand(long millis) {
            this.millis = millis
        }

        String toString() { "SleepCommand($millis ms)" }
    }

    /**
     * Starts sending the payload to the target at a steady rate (messages per second), until
     * cancelled; the schedule moves with the actor.
     */
    static class ScheduleSendsCommand implements Serializable {
        private static final long serialVersionUID = 1L
        static final String DEFAULT_PAYLOAD = "scheduled"
        final ActorRef target
        final double ratePerSecond
        final Serializable payload

        ScheduleSendsCommand(ActorRef target, double ratePerSecond, Serializable payload) {
            this.target = target
            this.ratePerSecond = ratePerSecond
            this.payload = payload
        }

        static ScheduleSendsCommand toActor(ActorRef target, double ratePerSecond) {
            return new ScheduleSendsCommand(target, ratePerSecond, DEFAULT_PAYLOAD)
        }

        String toString() { "ScheduleSendsCommand(to=$target, ${ratePerSecond}/s)" }
    }

    /** Stops every schedule the actor has. */
    static class CancelAllScheduledSendsCommand implements Serializable {
        private static final long serialVersionUID = 1L

        String toString() { "CancelAllScheduledSendsCommand" }
    }

    /** Carries out each command in order, as one message. */
    static class CompositeCommand implements Serializable {
        private static final long serialVersionUID = 1L
        final List<Serializable> commands

        CompositeCommand(List<? extends Serializable> commands) {
            this.commands = new ArrayList<Serializable>(commands)
        }

        String toString() { "CompositeCommand($commands)" }
    }
}
