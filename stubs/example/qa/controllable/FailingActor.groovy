// Stand-in for the QA runtime's FailingActor: only the members this project calls.
package example.qa.controllable

import java.util.concurrent.CountDownLatch

import monterey.actor.Actor
import monterey.actor.ActorContext
import monterey.actor.MessageContext

/**
 * A POJO actor that can hold a migration at a chosen moment, so a test can break something while
 * the actor is inside a lifecycle hook. With config latchOnSuspend (or latchOnResume) true, its
 * suspend (or resume) counts down latchSuspendCalled (latchResumeCalled), then waits on
 * latchSuspendContinued (latchResumeContinued) before returning normally. It ignores messages.
 */
class FailingActor implements Actor {
    private static final String LATCH_ON_SUSPEND = "latchOnSuspend"
    private static final String LATCH_ON_RESUME = "latchOnResume"

    public static volatile CountDownLatch latchSuspendCalled
    public static volatile CountDownLatch latchSuspendContinued
    public static volatile CountDownLatch latchResumeCalled
    public static volatile CountDownLatch latchResumeContinued

    static {
        resetLatches()
    }

    /** New latches; any actor still waiting on the old ones is released first. */
    static synchronized void resetLatches() {
        latchSuspendContinued?.countDown()
        latchResumeContinued?.countDown()
        latchSuspendCalled = new CountDownLatch(1)
        latchSuspendContinued = new CountDownLatch(1)
        latchResumeCalled = new CountDownLatch(1)
        latchResumeContinued = new CountDownLatch(1)
    }

    private ActorContext context

    void init(ActorContext context) {
        this.context = context
    }

    void onMessage(Object payload, MessageContext messageContext) {
    }

    Serializable suspend() {
        if (flag(LATCH_ON_SUSPEND)) hold(latchSuspendCalled, latchSuspendContinued)
        return null
    }

    void resume(Serializable state) {
        if (flag(LATCH_ON_RESUME)) hold(latchResumeCalled, latchResumeContinued)
    }

    void terminate() {
    }

    private boolean flag(String key) {
        Object value = context.getActorSpec().getConfiguration()?.get(key)
        return value != null && Boolean.parseBoolean(value.toString())
    }

    /** Waits until released (or interrupted, e.g. when the venue stops the actor's thread). */
    private static void hold(CountDownLatch called, CountDownLatch continued) {
        called.countDown()
        continued.await()
    }
}
