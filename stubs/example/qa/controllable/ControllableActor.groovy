// Stand-in for the QA runtime's ControllableActor: only the members this project calls.
package example.qa.controllable

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import monterey.actor.Actor
import monterey.actor.ActorContext
import monterey.actor.ActorRef
import monterey.actor.MessageContext
import monterey.logging.Logger
import monterey.logging.LoggerFactory

import example.qa.controllable.Commands.CancelAllScheduledSendsCommand
import example.qa.controllable.Commands.CompositeCommand
import example.qa.controllable.Commands.ForwardToActorCommand
import example.qa.controllable.Commands.NewActorCommand
import example.qa.controllable.Commands.PublishCommand
import example.qa.controllable.Commands.ScheduleSendsCommand
import example.qa.controllable.Commands.SendCommand
import example.qa.controllable.Commands.SleepCommand
import example.qa.controllable.Commands.SubscribeCommand

/**
 * A POJO actor that carries out the Commands it receives (direct or published); any other payload
 * goes on to the forwarding target, if one was set. The forwarding target and the scheduled sends
 * are its state: suspend stops the schedules and hands them on, resume starts them again.
 */
class ControllableActor implements Actor {
    private static final Logger LOG = new LoggerFactory().getLogger(ControllableActor.class)

    private ActorContext context
    private volatile ActorRef forwardTo
    /** Each schedule and its running task; guarded by this. */
    private final Map<ScheduleSendsCommand, ScheduledFuture<?>> schedules = new LinkedHashMap<ScheduleSendsCommand, ScheduledFuture<?>>()
    private ScheduledExecutorService scheduler

    void init(ActorContext context) {
        this.context = context
    }

    void onMessage(Object payload, MessageContext messageContext) {
        if (!obey(payload)) {
            ActorRef target = forwardTo
            if (target != null) context.sendTo(target, (Serializable) payload)
        }
    }

    /** Carries out the payload if it is a command; false for an ordinary message. */
    private boolean obey(Object payload) {
        if (payload instanceof SendCommand) {
            SendCommand c = (SendCommand) payload
            for (Serializable message : c.messages) context.sendTo(c.target, message)
        } else if (payload instanceof ForwardToActorCommand) {
            forwardTo = ((ForwardToActorCommand) payload).target
        } else if (payload instanceof NewActorCommand) {
            context.newActor(((NewActorCommand) payload).spec)
        } else if (payload instanceof PublishCommand) {
            PublishCommand c = (PublishCommand) payload
            context.publish(c.topic, c.payload)
        } else if (payload instanceof SubscribeCommand) {
            context.subscribe(((SubscribeCommand) payload).topic)
        } else if (payload instanceof SleepCommand) {
            Thread.sleep(((SleepCommand) payload).millis)
        } else if (payload instanceof ScheduleSendsCommand) {
            schedule((ScheduleSendsCommand) payload)
        } else if (payload instanceof CancelAllScheduledSendsCommand) {
            cancelSchedules()
        } else if (payload instanceof CompositeCommand) {
            for (Serializable command : ((CompositeCommand) payload).commands) {
                if (!obey(command)) LOG.warn("Actor {}: ignoring {} in a composite command (not a command)", context.getSelf(), command)
            }
        } else {
            return false
        }
        return true
    }

    /** Sends at the command's rate from a timer thread; a rate of zero or less is ignored. */
    private synchronized void schedule(ScheduleSendsCommand command) {
        if (!(command.ratePerSecond > 0)) {
            LOG.warn("Actor {}: ignoring {} (rate must be positive)", context.getSelf(), command)
            return
        }
        if (scheduler == null) {
            String name = "controllable-actor-sends-" + context.getSelf().getId()
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                Thread newThread(Runnable r) {
                    Thread t = new Thread(r, name)
                    t.setDaemon(true)
                    return t
                }
            })
        }
        long periodNanos = Math.max(1L, (long) (1e9d / command.ratePerSecond))
        ScheduledFuture<?> task = scheduler.scheduleAtFixedRate({
            try {
                context.sendTo(command.target, command.payload)
            } catch (Exception e) {
                // The actor has most likely lost its venue (killed without terminate): stop sending.
                LOG.warn("Actor {}: scheduled send to {} failed; cancelling all schedules", context.getSelf(), command.target, e)
                cancelSchedules()
            }
        } as Runnable, periodNanos, periodNanos, TimeUnit.NANOSECONDS)
        schedules.put(command, task)
    }

    private synchronized void cancelSchedules() {
        for (ScheduledFuture<?> task : schedules.values()) task.cancel(false)
        schedules.clear()
        if (scheduler != null) scheduler.shutdown()
        scheduler = null
    }

    /** Stops the schedules and returns them with the forwarding target, to be resumed elsewhere. */
    Serializable suspend() {
        ArrayList<ScheduleSendsCommand> carried
        synchronized (this) {
            carried = new ArrayList<ScheduleSendsCommand>(schedules.keySet())
        }
        cancelSchedules()
        return new State(forwardTo, carried)
    }

    void resume(Serializable state) {
        if (state instanceof State) {
            State s = (State) state
            forwardTo = s.forwardTo
            for (ScheduleSendsCommand command : s.schedules) schedule(command)
        }
    }

    void terminate() {
        cancelSchedules()
    }

    /** What moves with the actor. */
    static class State implements Serializable {
        private static final long serialVersionUID = 1L
        final ActorRef forwardTo
        final ArrayList<ScheduleSendsCommand> schedules

        State(ActorRef forwardTo, ArrayList<ScheduleSendsCommand> schedules) {
            this.forwardTo = forwardTo
            this.schedules = schedules
        }
    }
}
