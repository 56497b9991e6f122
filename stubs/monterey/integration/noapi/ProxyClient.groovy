// Stand-in for the messaging runtime's ProxyClient: only the members this project calls.
package monterey.integration.noapi

import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import monterey.actor.ActorRef
import monterey.integration.noapi.ProxyServiceActor.CallbackInvocation
import monterey.integration.noapi.ProxyServiceActor.CallbackRef
import monterey.integration.noapi.ProxyServiceActor.Invocation
import monterey.integration.noapi.ProxyServiceActor.MethodRef
import monterey.integration.noapi.ProxyServiceActor.Result

/**
 * Calls methods of the delegate of a ProxyServiceActor and waits for their results. The client
 * sends through the given Sender; its owner must offer it every message it receives (onMessage),
 * in arrival order, so that answers complete the waiting calls and callback calls reach the local
 * callback objects (each one before the answer to the call that caused it).
 */
class ProxyClient {
    private static final AtomicLong COUNTER = new AtomicLong()

    /** How the client's messages leave; the answers must come back to the owner. */
    static interface Sender {
        void sendTo(ActorRef target, Serializable payload)
    }

    private final ActorRef target
    private final Class<?> type
    private final Sender sender
    private final long timeoutMs
    private final String prefix = "proxyclient-" + COUNTER.incrementAndGet() + "-" + UUID.randomUUID() + "-"
    private final AtomicLong sequence = new AtomicLong()
    private final Map<String, CompletableFuture<Result>> pending = new ConcurrentHashMap<String, CompletableFuture<Result>>()
    private final Map<String, Object> callbacks = new ConcurrentHashMap<String, Object>()

    ProxyClient(ActorRef target, Class<?> type, Sender sender, long timeoutMs = 30 * 1000) {
        this.target = target
        this.type = type
        this.sender = sender
        this.timeoutMs = timeoutMs
    }

    /** Calls the method on the remote delegate with these (serialisable) arguments; returns its result or throws what it threw. */
    Object invoke(Method method, Object... args) {
        return call(method, (args != null) ? Arrays.asList(args) : [])
    }

    /** Like invoke, but the argument at callbackArgIndex stays here: the delegate gets a stand-in that calls it back. */
    Object invoke(Method method, List<?> args, int callbackArgIndex) {
        List<Object> sent = new ArrayList<Object>(args)
        String callbackId = prefix + "cb" + sequence.incrementAndGet()
        callbacks.put(callbackId, sent.get(callbackArgIndex))
        sent.set(callbackArgIndex, new CallbackRef(callbackId))
        return call(method, sent)
    }

    private Object call(Method method, List<?> args) {
        if (!method.getDeclaringClass().isAssignableFrom(type)) {
            throw new IllegalArgumentException("Method " + method + " is not a method of " + type.getName())
        }
        String id = prefix + sequence.incrementAndGet()
        CompletableFuture<Result> answer = new CompletableFuture<Result>()
        pending.put(id, answer)
        Result result
        try {
            sender.sendTo(target, new Invocation(id, new MethodRef(method), args))
            result = answer.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (TimeoutException e) {
            throw new IllegalStateException("No answer from " + target + " within " + timeoutMs + "ms to " + method, e)
        } catch (ExecutionException e) {
            throw e.getCause()
        } finally {
            pending.remove(id)
        }
        if (result.error != null) throw result.error
        return result.value
    }

    /** True if the payload was for this client (an answer or a callback call), which is then handled. */
    boolean onMessage(Object payload) {
        if (payload instanceof Result) {
            CompletableFuture<Result> answer = pending.get(((Result) payload).invocationId)
            if (answer == null) return false
            answer.complete((Result) payload)
            return true
        }
        if (payload instanceof CallbackInvocation) {
            CallbackInvocation call = (CallbackInvocation) payload
            Object callback = callbacks.get(call.callbackId)
            if (callback == null) return false
            Method method = call.method.resolve()
            try {
                method.setAccessible(true)
            } catch (RuntimeException e) {
                // left as is
            }
            method.invoke(callback, call.args.toArray())
            return true
        }
        return false
    }

    String toString() { "ProxyClient(" + type.getName() + " at " + target + ")" }
}
